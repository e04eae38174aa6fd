/*
 * Accumulates Kafka ConfigDef entries for a cipher provider: optionally the default key name and
 * its properties, plus whatever a caller adds through the callback. It returns the same ConfigDef
 * it filled.
 */
package io.confluent.encryption.common.crypto.cipher;

import org.apache.kafka.common.config.ConfigDef;

public class CipherProviderCfgBuilder {

  public static final String DEFAULT_KEY = "provider.default.key";
  public static final String DEFAULT_KEY_DOC = "Name of the default key of the provider.";

  public static final String DEFAULT_KEY_PROPERTIES = "provider.default.key.properties";
  public static final String DEFAULT_KEY_PROPERTIES_DOC = "Properties of the default key.";

  private final ConfigDef configDef = new ConfigDef();

  public static CipherProviderCfgBuilder newBuilder() {
    return new CipherProviderCfgBuilder();
  }

  public CipherProviderCfgBuilder withOptionalDefaultKey() {
    // Both settings default to null, which makes them optional; calling this twice would define
    // the same names again, which ConfigDef rejects.
    configDef.define(
            DEFAULT_KEY,
            ConfigDef.Type.STRING,
            null,
            ConfigDef.Importance.HIGH,
            DEFAULT_KEY_DOC)
        .define(
            DEFAULT_KEY_PROPERTIES,
            ConfigDef.Type.STRING,
            null,
            ConfigDef.Importance.MEDIUM,
            DEFAULT_KEY_PROPERTIES_DOC);
    return this;
  }

  public CipherProviderCfgBuilder with(CustomDefine customDefine) {
    customDefine.define(configDef);
    return this;
  }

  public ConfigDef build() {
    // Returns the live ConfigDef, so later calls to with() still change it.
    return this.configDef;
  }

  public interface CustomDefine {
    void define(ConfigDef configDef);
  }
}
