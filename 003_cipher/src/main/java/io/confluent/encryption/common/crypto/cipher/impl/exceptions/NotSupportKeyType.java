/*
 * Unchecked exception for a key whose type is unsupported, quoting the key id in its message.
 */
package io.confluent.encryption.common.crypto.cipher.impl.exceptions;

public class NotSupportKeyType extends RuntimeException {
    public NotSupportKeyType(String keyId) {
        super(String.format("Not supported key type for key '%s'", keyId));
    }
}
