/*
 * Unchecked exception holding only a key name; its message stays null.
 */
package io.confluent.encryption.common.exceptions;

public class UnsupportedKeyException extends RuntimeException {
    private final String keyName;

    public String getKeyName() {
        return keyName;
    }

    public UnsupportedKeyException(String keyName) {
        this.keyName = keyName;
    }
}
