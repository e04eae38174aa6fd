/*
 * Common unchecked base for the decoding, encoding and IV generation exceptions, with or without a
 * cause.
 */
package io.confluent.encryption.common.exceptions;

public class EncryptionRuntimeException extends RuntimeException {
    public EncryptionRuntimeException(String msg, Throwable t) {
        super(msg, t);
    }
    public EncryptionRuntimeException(String msg) {
        super(msg);
    }
}
