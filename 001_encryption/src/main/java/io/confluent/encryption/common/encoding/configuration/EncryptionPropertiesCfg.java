/*
 * Typed view over one group of encryption settings, built on Kafka's AbstractConfig. Four optional
 * string keys name the key, its properties, the provider holding it and a runtime configuration
 * provider class. Values are parsed against the definition below at construction. Keys not defined
 * there are ignored by the typed getters but stay in originals.
 */
package io.confluent.encryption.common.encoding.configuration;

import io.confluent.encryption.common.configuration.ConfigurationUtils;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class EncryptionPropertiesCfg extends AbstractConfig {

  public static final String KEY_NAME = "key";
  public static final String KEY_NAME_DOC = "Key name to use during encryption/decryption.";

  public static final String KEY_PROPERTIES = "key.properties";
  public static final String KEY_PROPERTIES_DOC = "Default key properties.";

  public static final String KEY_PROVIDER_NAME = "key.provider.name";
  public static final String KEY_PROVIDER_NAME_DOC = "Name of the provider holding the key.";

  public static final String KEY_CFG_PROVIDER = "key.config.provider.class";
  public static final String KEY_CFG_PROVIDER_DOC =
      "Key configuration provider. This is used for configuration provided at runtime.";

  /**
   * Each key is an optional STRING with a null default, so an absent key reads back as null rather
   * than failing construction.
   */
  public static ConfigDef getConfigDef() {
    return new ConfigDef().define(KEY_NAME, ConfigDef.Type.STRING, null, ConfigDef.Importance.MEDIUM, KEY_NAME_DOC)
        .define(KEY_PROPERTIES, ConfigDef.Type.STRING, null, ConfigDef.Importance.MEDIUM, KEY_PROPERTIES_DOC)
        .define(KEY_PROVIDER_NAME, ConfigDef.Type.STRING,null, ConfigDef.Importance.MEDIUM, KEY_PROVIDER_NAME_DOC)
        .define(KEY_CFG_PROVIDER, ConfigDef.Type.STRING,null, ConfigDef.Importance.MEDIUM, KEY_CFG_PROVIDER_DOC);
  }

  /**
   * Builds a new CipherProperties from the raw string on every call; the string is null when the
   * key is unset.
   */
  public CipherProperties getKeyProperties() {
    return new CipherProperties(getString(KEY_PROPERTIES));
  }

  public String getProviderName() {
    return getString(KEY_PROVIDER_NAME);
  }

  public String getConfigurationProviderClass() {
    return getString(KEY_CFG_PROVIDER);
  }

  public String getKey() {
    return getString(KEY_NAME);
  }

  public EncryptionPropertiesCfg(Map<?, ?> originals) {
    this(getConfigDef(), originals);
  }

  /**
   * The prefixed form passes originals through ConfigurationUtils.withPrefix before parsing, so
   * the same definition serves a named group such as wrapping.
   */
  public EncryptionPropertiesCfg(String prefix, Map<?, ?> originals) {
    this(getConfigDef(), ConfigurationUtils.withPrefix(originals, prefix));
  }

  /**
   * The true flag makes AbstractConfig log the parsed values once construction completes.
   */
  protected EncryptionPropertiesCfg(ConfigDef configDef, Map<?, ?> originals) {
    super(configDef, originals, true);
  }
}
