/*
 * Fills in the hooks that the generic provider builder needs for shift ciphers: a configuration
 * read under the builder's prefix, a setup step, and construction of the provider from the prefix
 * and the default cipher settings.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.EncryptionProperties;

public class ShiftCipherProviderBuilder
    extends AbstractCipherProviderBuilder<ShiftCipherProvider, ShiftCipherProviderBuilder, ShiftCipherProviderCfg> {

  @Override
  protected ShiftCipherProviderCfg getConfiguration(EncryptionProperties properties) {
    return new ShiftCipherProviderCfg(properties, getPrefix());
  }

  /**
   * This is left empty because the provider is built only from values the parent builder returns.
   */
  @Override
  protected void setup(ShiftCipherProviderCfg shiftCipherProviderCfg) {
  }

  @Override
  protected ShiftCipherProvider getCipherProvider() {
    return new ShiftCipherProvider(getPrefix(), getDefaultCipherName(), getDefaultCipherProperties());
  }
}
