/*
 * Unchecked exception, through EncryptionRuntimeException, that carries the name of the unset
 * property or component along with its message.
 */
package io.confluent.encryption.serializers.exceptions;

import io.confluent.encryption.common.exceptions.EncryptionRuntimeException;

public class NotConfiguredException extends EncryptionRuntimeException {
  /**
   * Names what was missing, such as "decoderSupplier" in the thread-local contexts.
   */
  private final String propertyName;

  public String getPropertyName() {
    return propertyName;
  }

  public NotConfiguredException(String msg, String propertyName) {
    super(msg);
    this.propertyName = propertyName;
  }
}
