/*
 * Declares and parses the settings of the XOR cipher provider with Kafka's AbstractConfig. The
 * ConfigDef is built once by CipherProviderCfgBuilder with an optional default key and is shared
 * by all instances.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.ConfigurationUtils;
import io.confluent.encryption.common.crypto.cipher.CipherProviderCfgBuilder;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class XorCipherProviderCfg extends AbstractConfig {

  private static final ConfigDef configDef =
      CipherProviderCfgBuilder.newBuilder()
          .withOptionalDefaultKey()
          .build();

  public XorCipherProviderCfg(Map<?, ?> originals, String name) {
    // The provider name goes to ConfigurationUtils.withPrefix together with the raw properties
    // before they are parsed.
    this(ConfigurationUtils.withPrefix(originals, name));
  }

  protected XorCipherProviderCfg(Map<?, ?> originals) {
    // The final true is AbstractConfig's doLog flag, so the parsed values are logged when the
    // object is built.
    super(configDef, originals, true);
  }

}
