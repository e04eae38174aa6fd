/*
 * Declares and reads the consumer-side payload decoding settings on top of the shared encryption
 * definitions: verify key, decompression codec and switch, passthrough and schema validation. The
 * constructor passes the map through ConfigurationUtils.withPrefix with the given prefix before
 * AbstractConfig parses it against configDef. PayloadDecoder reads the getters to decide which
 * stages to build and whether passthrough applies.
 */
package io.confluent.encryption.common.encoding.payload;

import io.confluent.encryption.common.configuration.ConfigurationUtils;
import io.confluent.encryption.common.encoding.configuration.EncryptionPropertiesCfg;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class PayloadDecoderConfig extends AbstractConfig {

  public static final String VERIFY_KEY = "verify.key";
  public static final String VERIFY_KEY_DOC = "Key used by the provider to validate the received signature.";

  public static final String DECOMPRESSION_TYPE = "decompression.type";
  public static final String DECOMPRESSION_TYPE_DOC = "Compression codec.";

  /**
   * This key is the on/off switch, while the codec lives under decompression.type, and either one
   * enables the decompress stage in PayloadDecoder.
   */
  public static final String DECOMPRESSION_ENABLED = "decompression";
  public static final String DECOMPRESSION_ENABLED_DOC = "Set to true if decompression enabled.";

  /**
   * PayloadDecoder reads this to let payloads without encryption headers through undecoded.
   */
  public static final String PASSTHROUGH_ENABLED = "enable.passthrough";
  public static final String PASSTHROUGH_ENABLED_DOC = "If true, consumer will not failed for none encrypted payload .";

  public static final String SCHEMA_VALIDATION_ENABLED = "schema.validation";
  public static final String SCHEMA_VALIDATION_ENABLED_DOC = "Enabling Schema Validation on a topic.";

  /**
   * Adds the decoder's own keys to the definition from EncryptionPropertiesCfg.getConfigDef().
   * String keys default to null and booleans to false, so an unset key leaves its stage off.
   */
  private static final ConfigDef configDef = EncryptionPropertiesCfg.getConfigDef().define(
      VERIFY_KEY,
      ConfigDef.Type.STRING,
      null,
      ConfigDef.Importance.HIGH,
      VERIFY_KEY_DOC
  ).define(
      DECOMPRESSION_TYPE,
      ConfigDef.Type.STRING,
      null,
      ConfigDef.Importance.HIGH,
      DECOMPRESSION_TYPE_DOC
  ).define(
      DECOMPRESSION_ENABLED,
      ConfigDef.Type.BOOLEAN,
      false,
      ConfigDef.Importance.HIGH,
      DECOMPRESSION_ENABLED_DOC
  ).define(
      PASSTHROUGH_ENABLED,
      ConfigDef.Type.BOOLEAN,
      false,
      ConfigDef.Importance.HIGH,
      PASSTHROUGH_ENABLED_DOC
  ).define(
      SCHEMA_VALIDATION_ENABLED,
      ConfigDef.Type.BOOLEAN,
      false,
      ConfigDef.Importance.HIGH,
      SCHEMA_VALIDATION_ENABLED_DOC
  );

  /**
   * Kept so callers can see which prefix these values were read under.
   */
  private final String configurationPrefix;

  public String getConfigurationPrefix() {
    return configurationPrefix;
  }

  public String getVerifyKey() {
    return getString(VERIFY_KEY);
  }

  /**
   * The decryption key name comes from the shared EncryptionPropertiesCfg.KEY_NAME entry, not from
   * a key defined in this class.
   */
  public String getDecryptionKey() {
    return getString(EncryptionPropertiesCfg.KEY_NAME);
  }

  public String getDecompressionType() {
    return getString(DECOMPRESSION_TYPE);
  }

  public boolean isDecompressionEnabled() {
    return getBoolean(DECOMPRESSION_ENABLED);
  }

  public boolean isPassthroughEnabled() {
    return getBoolean(PASSTHROUGH_ENABLED);
  }

  public boolean getSchemaValidationEnabled() {
    return getBoolean(SCHEMA_VALIDATION_ENABLED);
  }

  public PayloadDecoderConfig(Map<String, ?> config, String configurationPrefix) {
    // Passing true makes AbstractConfig log the parsed values.
    super(configDef, ConfigurationUtils.withPrefix(config, configurationPrefix), true);
    this.configurationPrefix = configurationPrefix;
  }
}
