/*
 * Subtype of EncryptionRuntimeException built from a message and a cause.
 */
package io.confluent.encryption.common.exceptions;

public class EncodingRuntimeException extends EncryptionRuntimeException {
    public EncodingRuntimeException(String msg, Throwable t) {
        super(msg, t);
    }
}
