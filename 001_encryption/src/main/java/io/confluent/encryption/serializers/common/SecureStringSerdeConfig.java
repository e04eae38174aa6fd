/*
 * Holds the one setting of the secured string serdes: whether encrypted output is base64-encoded.
 * The setting is read only from the config entries selected by ConfigUtils.getChildConfig for a
 * prefix.
 */
package io.confluent.encryption.serializers.common;

import io.confluent.encryption.serializers.utils.ConfigUtils;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class SecureStringSerdeConfig extends AbstractConfig {
  public static final String BASE64_ENCODING = "base64";
  public static final String BASE64_ENCODING_DOC =
      "Encode encrypted string in base64. " +
          "Default value is true";

  /**
   * With no base64 key present, the value defaults to true.
   */
  private static ConfigDef configDef = new ConfigDef()
      .define(
          BASE64_ENCODING,
          ConfigDef.Type.BOOLEAN,
          true,
          ConfigDef.Importance.HIGH,
          BASE64_ENCODING_DOC);

  public boolean isBase64Encoding() {
    return this.getBoolean(BASE64_ENCODING);
  }

  public SecureStringSerdeConfig(Map<String, ?> originals, String prefix) {
    // The final true makes AbstractConfig log the parsed values.
    super(configDef, ConfigUtils.getChildConfig(prefix, originals), true);
  }
}
