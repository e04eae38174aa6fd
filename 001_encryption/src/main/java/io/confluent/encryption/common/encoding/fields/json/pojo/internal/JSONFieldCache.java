/*
 * Works out, for each runtime class, which properties of an object can be both read and written,
 * and caches reflective accessors for them in one process-wide instance. A property counts when a
 * public no-argument get method and a public one-argument set method reduce to the same name.
 * Public fields whose names are not already taken by such a pair fill in the rest. Both handler
 * kinds log reflection failures and rethrow them as RuntimeException. Entries are never removed
 * and every lookup holds the instance lock, so each class is scanned once and later lookups only
 * read the map.
 */
package io.confluent.encryption.common.encoding.fields.json.pojo.internal;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.reflections.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONFieldCache {
    private final static Logger LOGGER = LoggerFactory.getLogger(JSONFieldCache.class);

    /**
     * Reads and writes one public field directly; getName gives the key it is stored under.
     */
    private class FieldHandler implements Handler {
        private final Field field;

        public String getName() {
            return field.getName();
        }

        public FieldHandler(Field field) {
            this.field = field;
        }

        @Override
        public Object getValue(Object objectInstance) {
            try {
                return field.get(objectInstance);
            } catch (IllegalAccessException e) {
                LOGGER.error("Error while getting value '{}'", field.getName(), e);
                throw new RuntimeException(e);
            }
        }

        @Override
        public void setValue(Object objectInstance, Object value) {
            try {
                field.set(objectInstance, value);
            } catch (IllegalAccessException e) {
                LOGGER.error("Error while setting value '{}'", field.getName(), e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Pairs a getter with a setter; an exception thrown inside either accessor arrives as
     * InvocationTargetException and is wrapped like an access error.
     */
    private class MethodHandler implements Handler {
        private final Method getMethod;
        private final Method setMethod;

        public MethodHandler(Method getMethod, Method setMethod) {
            this.getMethod = getMethod;
            this.setMethod = setMethod;
        }

        @Override
        public Object getValue(Object objectInstance) {
            try {
                return getMethod.invoke(objectInstance);
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOGGER.error("Error while getting value '{}'", getMethod.getName(), e);
                throw new RuntimeException(e);
            }
        }

        @Override
        public void setValue(Object objectInstance, Object value) {
            try {
                setMethod.invoke(objectInstance, value);
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOGGER.error("Error while setting value '{}'", setMethod.getName(), e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * One readable and writable property of an object, the same whether it is backed by a field or
     * by an accessor pair.
     */
    interface Handler {
        Object getValue(Object objectInstance);
        void setValue(Object objectInstance, Object value);
    }

    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static final JSONFieldCache instance = new JSONFieldCache();
    /**
     * Keyed by exact runtime class, so a subclass gets its own scan and entry even if its parent
     * is already cached.
     */
    private final Map<Class<?>, Map<String, Handler>> cache = new HashMap<>();

    public static JSONFieldCache getInstance() {
        return instance;
    }

    /**
     * A null objectInstance fails with NullPointerException at getClass, before the lock is taken.
     */
    public Map<String, Handler> getFields(Object objectInstance) {
        final Class<?> lookupClass = objectInstance.getClass();

        // The lock guards a plain HashMap and covers the whole scan, so first lookups of different
        // classes wait on each other.
        synchronized (this) {
            return this.cache.computeIfAbsent(lookupClass, (t) -> {
                // Accessible properties are identified by a public getter and setter pair, then by public fields.
                Map<String, Method> gettersByName = ReflectionUtils.getAllMethods(
                    lookupClass,
                    ReflectionUtils.withModifier(Modifier.PUBLIC), ReflectionUtils.withPrefix("get"),
                    ReflectionUtils.withParametersCount(0))
                    .stream().collect(
                        // An overriding getter and the one it overrides return the same value
                        Collectors.toMap(JSONFieldCache::propertyName, method -> method, (first, second) -> first)
                    );

                // Example: setId(Long) and setId(Number) both map to "id"; Number is assignable
                // from Long, so setId(Number) is kept.
                Map<String, Method> setterByName = ReflectionUtils.getAllMethods(
                    lookupClass,
                    ReflectionUtils.withModifier(Modifier.PUBLIC), ReflectionUtils.withPrefix("set"),
                    ReflectionUtils.withParametersCount(1))
                    .stream().collect(
                        // Of overloaded setters, the one taking the widest type
                        Collectors.toMap(JSONFieldCache::propertyName, method -> method,
                            (first, second) -> first.getParameterTypes()[0].isAssignableFrom(second.getParameterTypes()[0]) ? first : second)
                    );

                // A getter with no setter of the same name, or a setter with no getter, gives no
                // handler at all.
                final Map<String, Handler> handlers = gettersByName.keySet().stream()
                    .filter((key) -> setterByName.containsKey(key))
                    .collect(
                        Collectors.toMap((key) -> key, key -> new MethodHandler(gettersByName.get(key), setterByName.get(key)))
                    );

                // Accessor pairs win over public fields of the same name; two public fields
                // sharing a name across the class hierarchy make toMap throw
                // IllegalStateException.
                handlers.putAll(
                    ReflectionUtils.getAllFields(
                        lookupClass,
                        ReflectionUtils.withModifier(Modifier.PUBLIC)
                    ).stream()
                        .filter((field) -> !handlers.containsKey(field.getName()))
                        .map((field) -> new FieldHandler(field))
                        .collect(Collectors.toMap(FieldHandler::getName, (m) -> m))
                );
                return handlers;
            });
        }
    }

    /** The property of a getter or setter as Jackson names it: getSsn, getSSN: ssn; getFirstName: firstName. */
    private static String propertyName(Method method) {
        // Drops the three-letter prefix, so a method named just get or set gives an empty name.
        char[] name = method.getName().substring(3).toCharArray();
        // Only the leading run of capitals is lowered: getURLPath gives "URLPath", then U, R, L
        // and P are lowered and the loop stops at "a", giving "urlpath".
        for (int i = 0; i < name.length && Character.isUpperCase(name[i]); i++) {
            name[i] = Character.toLowerCase(name[i]);
        }
        return new String(name);
    }

    /**
     * Private, so the eager instance is the only one.
     */
    private JSONFieldCache(){}
}
