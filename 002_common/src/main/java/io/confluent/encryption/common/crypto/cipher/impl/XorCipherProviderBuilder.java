/*
 * Fills in the hooks that the generic provider builder needs for XOR ciphers: a configuration read
 * under the builder's prefix, a setup step, and construction of the provider from the prefix and
 * the default cipher settings.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.EncryptionProperties;

public class XorCipherProviderBuilder
    extends AbstractCipherProviderBuilder<XorCipherProvider, XorCipherProviderBuilder, XorCipherProviderCfg> {

  @Override
  protected XorCipherProviderCfg getConfiguration(EncryptionProperties properties) {
    return new XorCipherProviderCfg(properties, getPrefix());
  }

  /**
   * This is left empty because the provider is built only from values the parent builder returns.
   */
  @Override
  protected void setup(XorCipherProviderCfg xorCipherProviderCfg) {
  }

  @Override
  protected XorCipherProvider getCipherProvider() {
    return new XorCipherProvider(getPrefix(), getDefaultCipherName(), getDefaultCipherProperties());
  }

}
