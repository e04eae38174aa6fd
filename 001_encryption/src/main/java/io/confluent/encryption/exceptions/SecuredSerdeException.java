/*
 * Unchecked exception for secured serde failures, built from a message alone or from a message
 * together with the exception that caused it.
 */
package io.confluent.encryption.exceptions;

import io.confluent.encryption.common.exceptions.EncryptionRuntimeException;

/**
 * Exception for Secured Serde errors.
 */
public class SecuredSerdeException extends EncryptionRuntimeException {

  public SecuredSerdeException(final String message, final Exception innerException) {
    super(message, innerException);
  }

  public SecuredSerdeException(final String message) {
    super(message);
  }
}
