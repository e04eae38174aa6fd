package io.confluent.encryption.common.utils;

import java.util.Set;

public class TypeUtils {

    private static final Set<Class<?>> WRAPPER_TYPES = Set.of(
        Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class,
        Float.class, Double.class, Void.class
    );

    /**
     * @param clazz the class to check
     * @return true if the class is the wrapper of a primitive type
     */
    public static boolean isWrapperType(Class<?> clazz) {
        return WRAPPER_TYPES.contains(clazz);
    }
}
