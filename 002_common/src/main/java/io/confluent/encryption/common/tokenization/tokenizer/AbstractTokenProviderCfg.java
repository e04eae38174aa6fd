/*
 * Base Kafka configuration for token providers, sharing one repository name key under the
 * "repository." prefix.
 */
package io.confluent.encryption.common.tokenization.tokenizer;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public abstract class AbstractTokenProviderCfg extends AbstractConfig {

  public static final String ROOT = "repository.";

  public static final String REPO_NAME = ROOT + "name";
  public static final String REPO_NAME_DOC = "Name of the repository.";

  /**
   * repository.name has no default, so parsing fails when it is absent.
   */
  public static ConfigDef getConfigDef() {
    return new ConfigDef()
        .define(REPO_NAME,
            ConfigDef.Type.STRING,
            ConfigDef.Importance.HIGH,
            REPO_NAME_DOC);
  }

  protected AbstractTokenProviderCfg(ConfigDef configDef, final Map<?, ?> originals) {
    // true makes AbstractConfig log the resolved values.
    super(configDef, originals, true);
  }

  public String getRepoName() {
    return getString(REPO_NAME);
  }
}
