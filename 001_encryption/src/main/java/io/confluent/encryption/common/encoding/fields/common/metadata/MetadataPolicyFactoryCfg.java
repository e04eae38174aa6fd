/*
 * Kafka configuration holding the single setting that names the metadata policy class, with a null
 * default. It reads the originals either directly or after applying a scope prefix.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata;

import io.confluent.encryption.common.configuration.ConfigurationUtils;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class MetadataPolicyFactoryCfg extends AbstractConfig {

  public static final String METADATA_POLICY = "encryption.metadata.policy.class";
  public static final String METADATA_POLICY_DOC = "Metadata policy class";

  protected static ConfigDef getConfigDef() {
    return new ConfigDef().define(METADATA_POLICY, ConfigDef.Type.CLASS, null,
        ConfigDef.Importance.MEDIUM, METADATA_POLICY_DOC);
  }

  public MetadataPolicyFactoryCfg(Map<?, ?> originals) {
    // The third argument asks AbstractConfig to log the parsed values.
    super(getConfigDef(), originals, true);
  }

  public MetadataPolicyFactoryCfg(String scope, Map<?, ?> originals) {
    super(getConfigDef(), ConfigurationUtils.withPrefix(originals, scope), true);
  }
}
