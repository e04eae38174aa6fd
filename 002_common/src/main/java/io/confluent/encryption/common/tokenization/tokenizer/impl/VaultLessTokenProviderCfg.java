/*
 * Defines configuration for the vault-less provider: the base provider definition plus an integer
 * repository.group.size setting with default 3 and medium importance. The public constructor
 * passes the raw properties through ConfigurationUtils.withPrefix with the provider name, and the
 * base class then parses them against this definition.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl;

import io.confluent.encryption.common.configuration.ConfigurationUtils;
import io.confluent.encryption.common.tokenization.tokenizer.AbstractTokenProviderCfg;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class VaultLessTokenProviderCfg extends AbstractTokenProviderCfg {

  public static String GROUP_LENGTH = "repository.group.size";
  public static String GROUP_LENGTH_DOC = "Group size.";

  private static ConfigDef configDef = getConfigDef().define(
      GROUP_LENGTH,
      ConfigDef.Type.INT,
      3,
      ConfigDef.Importance.MEDIUM,
      GROUP_LENGTH_DOC
  );



  public VaultLessTokenProviderCfg(
      Map<?, ?> originals,
      String name
  ) {
    this(ConfigurationUtils.withPrefix(originals, name));
  }

  protected VaultLessTokenProviderCfg(
      Map<?, ?> originals
  ) {
    super(configDef, originals);
  }
}
