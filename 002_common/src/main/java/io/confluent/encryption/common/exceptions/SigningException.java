/*
 * Unchecked exception that carries a key name. When it wraps a throwable, the key name is set to
 * "" instead of null.
 */
package io.confluent.encryption.common.exceptions;

public class SigningException extends RuntimeException {
    private final String keyName;

    public String getKeyName() {
        return keyName;
    }

    public SigningException(String keyName, String message) {
        super(message);
        this.keyName = keyName;
    }

    public SigningException(Throwable throwable) {
        super(throwable);
        this.keyName = "";
    }
}
