/*
 * Subtype of EncryptionRuntimeException built from a message and a cause.
 */
package io.confluent.encryption.common.exceptions;

public class DecodingRuntimeException extends EncryptionRuntimeException {
    public DecodingRuntimeException(String msg, Throwable t) {
        super(msg, t);
    }
}
