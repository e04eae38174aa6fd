/*
 * Kafka AbstractConfig over tokenization settings, defining one optional string key, pattern, with
 * a null default, and exposing the undefined custom entry straight from originals.
 */
package io.confluent.encryption.common.encoding.configuration;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class TokenizationPropertiesCfg extends AbstractConfig {

  public static final String TOKEN_PATTERN = "pattern";

  public static final String TOKEN_PATTERN_DOC = "Pattern for format preserving token generator.";

  protected static ConfigDef getConfigDef() {
    return new ConfigDef().define(TOKEN_PATTERN, ConfigDef.Type.STRING, null, ConfigDef.Importance.MEDIUM,
        TOKEN_PATTERN_DOC);
  }

  public String getTokenPattern() {
    return getString(TOKEN_PATTERN);
  }

  /**
   * Custom is not in the ConfigDef, so it is read from originals and cast; null when absent.
   */
  public Map<String, Object> getCustomProperties() {
    return (Map<String, Object>) originals().get("custom");
  }

  public TokenizationPropertiesCfg(Map<?, ?> originals) {
    super(getConfigDef(), originals, true);
  }
}
