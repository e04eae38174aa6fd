/*
 * Reads regex resolver settings from the entries ConfigUtils.getChildConfig returns for a prefix.
 * Because the keys to validate depend on the values list, the config is parsed twice: once with
 * only "values" defined, then with a definition built for each listed name.
 */
package io.confluent.encryption.common.dynamic.impl;

import io.confluent.encryption.serializers.utils.ConfigUtils;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class RegexNameResolverConfig extends AbstractConfig {

  /**
   * Comma-separated list read with Kafka's LIST type, e.g. "a,b".
   */
  public static final String NAMES_KEY = "values";

  private static final String NAMES_DOC = "List of keys.";

  /**
   * Formatted with a listed name, so "a" gives "a.regex"; VALUE_KEY works the same way.
   */
  public static final String REGEX_KEY = "%s.regex";

  private static final String REGEX_DOC = "Regular expression used to match.";

  public static final String VALUE_KEY = "%s.value";

  private static final String VALUE_DOC = "Value returned in case of match.";

  public List<String> getNames() {
    return getList(NAMES_KEY);
  }

  public String getRegEx(String name) {
    return getString(String.format(REGEX_KEY, name));
  }

  public String getValue(String name) {
    return getString(String.format(VALUE_KEY, name));
  }

  public RegexNameResolverConfig(Map<String, ?> map, String prefix) {
    this(ConfigUtils.getChildConfig(prefix, map));
  }

  private RegexNameResolverConfig(Map<String, ?> map) {
    super(getConfigDef(map), map, true);
  }

  public RegexNameResolverConfig(ConfigDef configDef, Map<String, ?> map) {
    super(configDef, map, true);
  }

  /**
   * For values "a,b" this defines values, a.regex, a.value, b.regex and b.value; none has a
   * default, so a missing one makes the AbstractConfig constructor throw a ConfigException.
   */
  private static ConfigDef getConfigDef(Map<String, ?> map) {
    final ConfigDef baseCfg =
        new ConfigDef()
            .define(NAMES_KEY, ConfigDef.Type.LIST, ConfigDef.Importance.HIGH, NAMES_DOC);

    // First pass, used only to read the names list.
    final RegexNameResolverConfig cfg = new RegexNameResolverConfig(baseCfg, map);

    final List<String> keys = cfg.getList(NAMES_KEY);

    final ConfigDef valuesCfg =
        new ConfigDef()
            .define(NAMES_KEY, ConfigDef.Type.LIST, ConfigDef.Importance.HIGH, NAMES_DOC);

    keys.forEach(
        key ->
            valuesCfg
                .define(
                    String.format(REGEX_KEY, key),
                    ConfigDef.Type.STRING,
                    ConfigDef.Importance.HIGH,
                    REGEX_DOC)
                .define(
                    String.format(VALUE_KEY, key),
                    ConfigDef.Type.STRING,
                    ConfigDef.Importance.HIGH,
                    VALUE_DOC));

    return valuesCfg;
  }
}
