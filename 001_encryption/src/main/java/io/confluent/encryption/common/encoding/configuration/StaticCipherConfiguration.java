/*
 * Cipher configuration built from fixed values read from configuration. Every getter ignores the
 * execution context, so each call returns the same cipher name, properties and provider name as
 * given to the constructor.
 */
package io.confluent.encryption.common.encoding.configuration;

import io.confluent.encryption.common.configuration.Alias;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import org.apache.commons.lang3.StringUtils;

@Alias("StaticCipherConfiguration")
public class StaticCipherConfiguration implements CipherConfiguration {

  private final String cipherName;
  private final String providerName;
  private final CipherProperties cipherProperties;

  /**
   * Valid only when a cipher name was given: a null or empty name gives false, while provider name
   * and properties are not checked.
   */
  @Override
  public boolean isValid() {
    return StringUtils.isNotEmpty(cipherName);
  }

  @Override
  public String getCipherName(EncodingExecutionContext executionContext) {
    return this.cipherName;
  }

  @Override
  public CipherProperties getCipherProperties(EncodingExecutionContext executionContext) {
    return this.cipherProperties;
  }

  @Override
  public String getProviderName(EncodingExecutionContext executionContext) {
    return this.providerName;
  }

  /**
   * Any argument may be null, for example when the key, key.properties or key.provider.name
   * settings were absent.
   */
  public StaticCipherConfiguration(String cipherName, CipherProperties cipherProperties,
      String providerName) {
    this.cipherName = cipherName;
    this.cipherProperties = cipherProperties;
    this.providerName = providerName;
  }
}
