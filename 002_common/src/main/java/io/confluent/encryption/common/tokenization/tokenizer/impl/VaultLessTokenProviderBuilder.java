/*
 * Builds a VaultLessTokenProvider named by the builder's prefix, with a group length that defaults
 * to 3. withGroupLength can set the length, but once setup runs it replaces the value with
 * repository.group.size, read from the VaultLessTokenProviderCfg that getConfiguration creates.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl;

import io.confluent.encryption.common.configuration.EncryptionProperties;

import org.apache.kafka.common.config.AbstractConfig;

public class VaultLessTokenProviderBuilder
    extends AbstractTokenProviderBuilder<VaultLessTokenProvider, VaultLessTokenProviderBuilder> {


  private int groupLength = 3;

  public VaultLessTokenProviderBuilder withGroupLength(int groupLength) {
    this.groupLength = groupLength;
    return this;
  }

  @Override
  protected AbstractConfig getConfiguration(EncryptionProperties properties) {
    return new VaultLessTokenProviderCfg(properties, getPrefix());
  }

  @Override
  protected void setup(AbstractConfig configuration) {
    groupLength = configuration.getInt(VaultLessTokenProviderCfg.GROUP_LENGTH);
  }

  @Override
  protected VaultLessTokenProvider getInstance() {
    return new VaultLessTokenProvider(getPrefix(), getRepository(), groupLength);
  }
}
