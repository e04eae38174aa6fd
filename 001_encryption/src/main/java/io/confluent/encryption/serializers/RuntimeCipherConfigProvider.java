/*
 * Contract for objects that choose the cipher name, key properties and provider name for each
 * encoding execution context. As a Kafka Configurable they receive the settings map through
 * configure.
 */
package io.confluent.encryption.serializers;

import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import org.apache.kafka.common.Configurable;

public interface RuntimeCipherConfigProvider extends Configurable {

  /**
   * Implementations that do not override this permit decryption in every context.
   */
  default boolean isDecryptionAllowed(final EncodingExecutionContext executionContext) {
    return true;
  }

  String getCipherName(final EncodingExecutionContext executionContext);

  CipherProperties getKeyProperties(final EncodingExecutionContext executionContext);

  String getProviderName(final EncodingExecutionContext executionContext);
}
