/*
 * Unchecked exception that records the source and target types of a failed conversion.
 */
package io.confluent.encryption.common.exceptions;

public class InvalidCastException extends RuntimeException {

    private final Class<?> fromType;
    private final Class<?> toType;

    public InvalidCastException(Class<?> fromType, Class<?> toType) {
        // For example, String to Integer gives "'java.lang.String' cannot be cast to
        // 'java.lang.Integer'."; a null type throws NullPointerException here.
        super(String.format("'%s' cannot be cast to '%s'.", fromType.getName(), toType.getName()));
        this.fromType = fromType;
        this.toType = toType;
    }
}
