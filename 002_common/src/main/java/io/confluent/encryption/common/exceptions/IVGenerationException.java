/*
 * Subtype of EncryptionRuntimeException that wraps a message and an inner exception.
 */
package io.confluent.encryption.common.exceptions;

public class IVGenerationException extends EncryptionRuntimeException {
    public IVGenerationException(String message, Exception innerException) {
        super(message, innerException);
    }
}
