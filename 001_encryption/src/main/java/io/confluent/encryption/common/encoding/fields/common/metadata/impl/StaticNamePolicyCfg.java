package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import io.confluent.encryption.common.configuration.ConfigurationUtils;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class StaticNamePolicyCfg extends AbstractPolicyCfg {

  public static String METADATA_NAME = "encryption.metadata.name";
  public static String METADATA_NAME_DOC = "Name of the metadata to use for encryption/tokenization work.";

  /**
   * Return the {@link org.apache.kafka.common.config.ConfigDef} for configuration from the superclass and all the
   * additional configuration in this class.
   *
   * @return the {@link org.apache.kafka.common.config.ConfigDef} for this configuration
   */
  protected static ConfigDef getConfigDef() {
    // No default is given, so Kafka's ConfigDef treats the metadata name as required and parsing
    // fails with a ConfigException when it is absent.
    return AbstractPolicyCfg.getConfigDef()
        .define(
            METADATA_NAME,
            ConfigDef.Type.STRING,
            ConfigDef.Importance.HIGH,
            METADATA_NAME_DOC
        );
  }

  public StaticNamePolicyCfg(String configurationPrefix, Map<String, ?> properties) {
    // Properties go through ConfigurationUtils.withPrefix with the given prefix before the
    // combined definition parses them.
    super(getConfigDef(),
        ConfigurationUtils.withPrefix(properties, configurationPrefix)
    );
  }

}
