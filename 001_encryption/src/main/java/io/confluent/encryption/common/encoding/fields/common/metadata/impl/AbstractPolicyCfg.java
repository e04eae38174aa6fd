/*
 * Kafka configuration for policies, holding the subject from which classifications are read; it
 * has no default value (null). Subclasses can pass a ConfigDef of their own.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * Internal Configuration parameters.
 */
public class AbstractPolicyCfg extends AbstractConfig {

  public static String CLASSIFICATIONS_SUBJECT = "encryption.metadata.classifications.subject";
  public static String CLASSIFICATIONS_SUBJECT_DOC =
      "Name of the schema registry subject to retrieve classifications from.";

  /**
   * A new ConfigDef is built on every call, so subclasses can extend it with extra keys without
   * affecting other instances.
   */
  protected static ConfigDef getConfigDef() {
    return new ConfigDef()
        .define(CLASSIFICATIONS_SUBJECT,
            ConfigDef.Type.STRING,
            null,
            ConfigDef.Importance.HIGH,
            CLASSIFICATIONS_SUBJECT_DOC);
  }

  protected AbstractPolicyCfg(Map<String, ?> properties) {
    // The third argument asks AbstractConfig to log the parsed values.
    super(getConfigDef(), properties, true);
  }

  protected AbstractPolicyCfg(ConfigDef configDef, Map<String, ?> properties) {
    super(configDef, properties, true);
  }
}
