/*
 * Declares and reads the producer-side payload encoding settings on top of the shared encryption
 * definitions: signing key, compression codec and switch, and schema validation. The constructor
 * passes the map through ConfigurationUtils.withPrefix with the given prefix before AbstractConfig
 * parses it. PayloadEncoder reads the getters to pick its stages, and unlike the decoder config
 * there is no passthrough setting.
 */
package io.confluent.encryption.common.encoding.payload;

import io.confluent.encryption.common.configuration.ConfigurationUtils;
import io.confluent.encryption.common.encoding.configuration.EncryptionPropertiesCfg;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class PayloadEncoderConfig extends AbstractConfig {

  public static final String SIGNING_KEY = "signing.key";
  public static final String SIGNING_KEY_DOC = "Key used by the provider to compute the signature.";

  public static final String COMPRESSION_TYPE = "compression.type";
  public static final String COMPRESSION_TYPE_DOC = "Compression codec.";

  /**
   * This key is the on/off switch; compression.type names the codec and also enables compression
   * by itself.
   */
  public static final String COMPRESSION_ENABLED = "compression";
  public static final String COMPRESSION_ENABLED_DOC = "Set to true if compression enabled.";

  public static final String SCHEMA_VALIDATION_ENABLED = "schema.validation";
  public static final String SCHEMA_VALIDATION_ENABLED_DOC = "Enabling Schema Validation on a topic.";

  /**
   * String keys default to null and booleans to false, so with nothing set PayloadEncoder adds no
   * stage.
   */
  private static final ConfigDef configDef = EncryptionPropertiesCfg.getConfigDef().define(
      SIGNING_KEY,
      ConfigDef.Type.STRING,
      null,
      ConfigDef.Importance.HIGH,
      SIGNING_KEY_DOC
  ).define(
      COMPRESSION_TYPE,
      ConfigDef.Type.STRING,
      null,
      ConfigDef.Importance.HIGH,
      COMPRESSION_TYPE_DOC
  ).define(
      COMPRESSION_ENABLED,
      ConfigDef.Type.BOOLEAN,
      false,
      ConfigDef.Importance.HIGH,
      COMPRESSION_ENABLED_DOC
  ).define(
      SCHEMA_VALIDATION_ENABLED,
      ConfigDef.Type.BOOLEAN,
      false,
      ConfigDef.Importance.HIGH,
      SCHEMA_VALIDATION_ENABLED_DOC
  );

  private final String configurationPrefix;

  public String getConfigurationPrefix() {
    return configurationPrefix;
  }

  public String getSigningKey() {
    return getString(SIGNING_KEY);
  }

  /**
   * The encryption key name is read from the shared KEY_NAME entry rather than a key defined here.
   */
  public String getEncryptionKey() {
    return getString(EncryptionPropertiesCfg.KEY_NAME);
  }

  public String getCompressionType() {
    return getString(COMPRESSION_TYPE);
  }

  public boolean getSchemaValidationEnabled() {
    return getBoolean(SCHEMA_VALIDATION_ENABLED);
  }

  public boolean getCompressionEnabled() {
    return getBoolean(COMPRESSION_ENABLED);
  }

  public PayloadEncoderConfig(Map<String, ?> config, String configurationPrefix) {
    // Passing true makes AbstractConfig log the parsed values.
    super(configDef, ConfigurationUtils.withPrefix(config, configurationPrefix), true);
    this.configurationPrefix = configurationPrefix;
  }
}
