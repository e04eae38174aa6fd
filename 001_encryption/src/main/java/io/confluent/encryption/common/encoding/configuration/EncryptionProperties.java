/*
 * Holds the encryption settings for one scope. It parses a key group and a wrapping group from the
 * raw properties map and reads the header flag and custom map up front. Authorizer and cipher
 * configurations are built lazily from the execution context. Each lazy getter computes its value
 * on the first call and returns the same instance afterwards, so the context passed first decides
 * the result. With a prefix, every group and flag key is read under that prefix, except custom.
 */
package io.confluent.encryption.common.encoding.configuration;

import io.confluent.encryption.common.authorizer.Authorizer;
import io.confluent.encryption.common.authorizer.AuthorizerProvider;
import io.confluent.encryption.common.configuration.ScopeRegistry;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.serializers.RuntimeCipherConfigProvider;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EncryptionProperties {

  private final boolean useHeaderToStoreCipherInformation;
  private final EncryptionPropertiesCfg keyCfg;
  private final EncryptionPropertiesCfg wrappingCfg;
  /**
   * Raw value of the top-level custom key, taken as-is; null when the key is absent.
   */
  private final Map<String, Object> customProperties;
  /**
   * Kept so the authorizer can be created later from the same map.
   */
  private final Map<String, ?> properties;
  /**
   * Null for the unprefixed constructor; it decides which AuthorizerProvider overload is used.
   */
  private final String prefix;
  private Authorizer authorizer;
  private CipherConfiguration dataCipherCfg;
  private CipherConfiguration masterCipherCfg;

  public EncryptionPropertiesCfg getKeyCfg() {
    return keyCfg;
  }

  public boolean isUseHeaderToStoreCipherInformation() {
    return useHeaderToStoreCipherInformation;
  }

  public Authorizer getAuthorizer(EncodingExecutionContext executionContext) {
    if (this.authorizer == null) {
      // A null or empty prefix falls back to the unprefixed lookup.
      if (StringUtils.isNotEmpty(prefix)) {
        this.authorizer =
            AuthorizerProvider.getAuthorizer(prefix, properties, executionContext);
      } else {
        this.authorizer =
            AuthorizerProvider.getAuthorizer(properties, executionContext);
      }
    }
    return this.authorizer;
  }

  public EncryptionProperties(Map<String, ?> properties) {
    this.prefix = null;
    this.properties = properties;
    this.keyCfg = new EncryptionPropertiesCfg(properties);
    // Wrapping settings sit under the wrapping prefix, for example wrapping.key, while key
    // settings are read at top level.
    this.wrappingCfg = new EncryptionPropertiesCfg(
        "wrapping", properties);
    if (properties.containsKey("custom")) {
      this.customProperties =(Map<String, Object>)
          properties.get("custom");
    } else {
      this.customProperties = null;
    }
    if (properties.containsKey("enable.headers")) {
      Object value = properties.get("enable.headers");
      // parseBoolean is true only for the text true in any letter case, so values such as yes or 1
      // give false.
      this.useHeaderToStoreCipherInformation = Boolean.parseBoolean(value.toString());
    } else {
      this.useHeaderToStoreCipherInformation = false;
    }
  }

  public EncryptionProperties(String prefix, Map<String, ?> properties) {
    this.prefix = prefix;
    this.properties = properties;
    this.keyCfg = new EncryptionPropertiesCfg(prefix, properties);
    // With prefix value, key settings come from value.* and wrapping settings from
    // value.wrapping.*.
    this.wrappingCfg = new EncryptionPropertiesCfg(
        prefix + "." + "wrapping", properties);
    // Custom is looked up without the prefix, unlike the group keys and the header flag.
    if (properties.containsKey("custom")) {
      this.customProperties = (Map<String, Object>)
          properties.get("custom");
    } else {
      this.customProperties = null;
    }
    // With prefix value this checks value.enable.headers.
    String key = prefix + "." + "enable.headers";
    if (properties.containsKey(key)) {
      Object value = properties.get(key);
      this.useHeaderToStoreCipherInformation = Boolean.parseBoolean(value.toString());
    } else {
      this.useHeaderToStoreCipherInformation = false;
    }
  }

  public Map<String, Object> getCustomProperties() {
    return this.customProperties;
  }

  /**
   * Resolved once from the key group using the first context's registry, then reused.
   */
  public CipherConfiguration getKeyCipherConfiguration(EncodingExecutionContext executionContext) {
    if (this.dataCipherCfg == null) {
      this.dataCipherCfg = this.getCipherConfiguration(
          keyCfg, executionContext.getRegistry());
    }

    return this.dataCipherCfg;
  }

  public CipherConfiguration getWrappingCipherConfiguration(
      EncodingExecutionContext executionContext) {
    if (this.masterCipherCfg == null) {
      this.masterCipherCfg = this.getCipherConfiguration(
          wrappingCfg, executionContext.getRegistry());
    }

    return this.masterCipherCfg;
  }

  /**
   * A non-empty configuration provider class takes priority. The registry is asked for a provider
   * instance, passing the class name as both arguments along with the group's originals, and that
   * provider then answers per context. Otherwise the group's fixed key name, key properties and
   * provider name build a static configuration. That configuration reports itself invalid if no
   * key name was set.
   */
  private CipherConfiguration getCipherConfiguration(
      EncryptionPropertiesCfg cfg, ScopeRegistry registry) {
    String cfgProviderClass = cfg.getConfigurationProviderClass();
    if (StringUtils.isNotEmpty(cfgProviderClass)) {
      RuntimeCipherConfigProvider cipherConfigProvider =
          registry.getOrCreateClass(cfgProviderClass, cfgProviderClass, cfg.originals());
      return new RuntimeCipherConfiguration(cipherConfigProvider);
    } else {
      return new StaticCipherConfiguration(cfg.getKey(),
          cfg.getKeyProperties(), cfg.getProviderName());
    }
  }
}
