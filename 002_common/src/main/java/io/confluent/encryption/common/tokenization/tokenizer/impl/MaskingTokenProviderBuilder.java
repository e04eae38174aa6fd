/*
 * Builds MaskingTokenProvider instances named after the builder prefix. Configuration is parsed
 * but nothing from it is applied, and the resolved repository is not handed to the provider.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl;

import io.confluent.encryption.common.configuration.EncryptionProperties;

import org.apache.kafka.common.config.AbstractConfig;

public class MaskingTokenProviderBuilder
    extends AbstractTokenProviderBuilder<MaskingTokenProvider,
    MaskingTokenProviderBuilder> {

  @Override
  protected AbstractConfig getConfiguration(EncryptionProperties properties) {
    return new MaskingTokenProviderCfg(properties);
  }

  @Override
  protected void setup(AbstractConfig configuration) {
    // noop
  }

  @Override
  protected MaskingTokenProvider getInstance() {
    return new MaskingTokenProvider(getPrefix());
  }
}
