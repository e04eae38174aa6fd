/*
 * Masking provider configuration whose key definition is empty and shared by all instances, so the
 * originals are parsed without defining any key, repository.name included.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl;

import io.confluent.encryption.common.configuration.ConfigurationUtils;
import io.confluent.encryption.common.tokenization.tokenizer.AbstractTokenProviderCfg;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class MaskingTokenProviderCfg extends AbstractTokenProviderCfg {

  private static final ConfigDef configDef = new ConfigDef();

  public MaskingTokenProviderCfg(final Map<?, ?> originals, String name) {
    this(ConfigurationUtils.withPrefix(originals, name));
  }

  protected MaskingTokenProviderCfg(final Map<?, ?> originals) {
    super(configDef, originals);
  }
}
