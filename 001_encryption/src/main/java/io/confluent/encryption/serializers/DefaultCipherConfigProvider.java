/*
 * Supplies a fixed cipher name, key properties and provider name, all read from one
 * EncryptionPropertiesCfg built in configure. The execution context passed to each getter is
 * ignored, so every record gets the same settings.
 */
package io.confluent.encryption.serializers;

import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.configuration.EncryptionPropertiesCfg;

import java.util.Map;

public class DefaultCipherConfigProvider implements RuntimeCipherConfigProvider {

  /**
   * Null until configure runs, so configure must come before any getter.
   */
  private EncryptionPropertiesCfg cfg;

  @Override
  public String getCipherName(EncodingExecutionContext executionContext) {
    return cfg.getKey();
  }

  @Override
  public CipherProperties getKeyProperties(EncodingExecutionContext executionContext) {
    return cfg.getKeyProperties();
  }

  @Override
  public String getProviderName(EncodingExecutionContext executionContext) {
    return cfg.getProviderName();
  }

  @Override
  public void configure(final Map<String, ?> map) {
    cfg = new EncryptionPropertiesCfg(map);
  }
}
