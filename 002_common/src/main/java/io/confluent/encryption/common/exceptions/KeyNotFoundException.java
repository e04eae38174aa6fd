/*
 * Unchecked exception that carries a key name with an explicit message, with no message, or with a
 * wrapped cause.
 */
package io.confluent.encryption.common.exceptions;

public class KeyNotFoundException extends RuntimeException {
    private final String keyName;

    public String getKeyName() {
        return keyName;
    }

    public KeyNotFoundException(String keyName, String errorMessage) {
        super(errorMessage);
        this.keyName = keyName;
    }

    /**
     * Without a message, getMessage returns null.
     */
    public KeyNotFoundException(String keyName) {
        this.keyName = keyName;
    }

    /**
     * RuntimeException(Throwable) uses the cause's toString as the message.
     */
    public KeyNotFoundException(String keyName, Throwable e) {
        super(e);
        this.keyName = keyName;
    }
}
