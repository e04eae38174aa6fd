package io.confluent.encryption.common.configuration;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends {@link java.util.Properties} to add a name space prefix for property names.
 * Additionally, it will first check if the property is not there, then check if it is an
 * environment variable
 * , this is for cases where you cannot naturally embed dots in the environment variables.
 *
 * <p>Any getProperty from this properties instance will have the prefix used in construction
 * applied.  Leveraging the same object multiple times and using the prefix will ensure the the most
 * specific prefix will be used.`</p>
 *
 * <p>This class is thread safe after it has been fully populated the parent and the resources it
 * carries are all thread safe and are not changed after initialization, this is no synchronization
 * done in <code>EncryptionProperties</code>.</p>
 */
public class EncryptionProperties extends Properties {
  public static final String ENV_PREFIX = "encryption_";
  private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionProperties.class);
  private final String prefix;

  public String getPrefix() {
    return prefix;
  }

  public EncryptionProperties() {
    prefix = null;
  }

  public EncryptionProperties(Map<String, ?> properties) {
    this();
    properties.forEach(this::addValue);
  }

  /**
   * Environment variables are loaded before the map, so map entries override them. For example,
   * "encryption_KMS_URL" becomes "kms.url". The prefix match is case-sensitive, so
   * "ENCRYPTION_..." is ignored.
   */
  public EncryptionProperties(Map<String, ?> properties, String prefix) {
    this(prefix);

    // allow for environment variable to establish values
    System.getenv().entrySet().stream()
        .filter(entry -> entry.getKey().startsWith(ENV_PREFIX))
        .forEach(filteredEntry ->
            addValue(
                filteredEntry.getKey()
                    .substring(ENV_PREFIX.length())
                    .replaceAll("_", "."),
                filteredEntry.getValue()));

    properties.forEach(this::addValue);
  }

  public EncryptionProperties(String prefix) {
    this.prefix = prefix;
  }

  public EncryptionProperties(Properties defaults, String prefix) {
    this(prefix);
    defaults.forEach((k, v) -> addValue(k.toString(), v));
  }

  public EncryptionProperties(Properties defaults) {
    this();
    defaults.forEach((k, v) -> addValue(k.toString(), v));
  }

  /**
   * With prefix "app", the name "Key" becomes "app.key". Both parts are lower-cased to match the
   * lower-cased stored keys.
   */
  public String getPropertyName(String propertyName) {
    return StringUtils.isEmpty(prefix) ? propertyName.toLowerCase()
        : String.format("%s.%s", prefix, propertyName).toLowerCase();
  }

  @Override
  public String getProperty(String key) {
    return getProperty(key, false);
  }

  public String getProperty(String key, boolean isOptional) {
    String value = getValue(key);
    // An empty string is treated the same as a missing value.
    if (StringUtils.isEmpty(value) && !isOptional) {
      LOGGER.error("Property '{}' not specified.", key);
      throw new IllegalArgumentException(String.format("Property '%s' not specified.", key));
    }
    return value;
  }

  /**
   * An empty default counts as no default, so this throws instead of returning it.
   */
  @Override
  public String getProperty(String key, String defaultValue) {
    String value = getValue(key);
    if (StringUtils.isEmpty(value)) {
      if (!StringUtils.isEmpty(defaultValue)) {
        return defaultValue;
      } else {
        LOGGER.error("Property '{}' not specified.", key);
        throw new IllegalArgumentException(String.format("Property '%s' not specified.", key));
      }
    }
    return value;
  }

  /**
   * When optional, an empty default is returned as is, whether null or "".
   */
  public String getProperty(String key, String defaultValue, boolean isOptional) {
    String value = getValue(key);
    if (StringUtils.isEmpty(value)) {
      if (StringUtils.isEmpty(defaultValue) && !isOptional) {
        LOGGER.error("Property '{}' not specified.", key);
        throw new IllegalArgumentException(String.format("Property '%s' not specified.", key));
      }
      return defaultValue;
    }
    return value;
  }

  /**
   * defaultValue must not be null, or toString throws. A non-numeric stored value falls back to
   * the default.
   */
  public Integer getInteger(String key, Integer defaultValue) {
    try {
      return Integer.valueOf(getProperty(key, defaultValue.toString()));
    } catch (NumberFormatException e) {
      LOGGER.warn("Property '{}' is not a number. Using default value of {}.", key, defaultValue);
      return defaultValue;
    }
  }

  /**
   * Any value other than "true", ignoring case, parses as false. defaultValue must not be null.
   */
  public boolean getBoolean(String key, Boolean defaultValue) {
    return Boolean.parseBoolean(getProperty(key, defaultValue.toString()));
  }

  public <T extends Enum<T>> T getEnum(String key, Class<T> tClass, boolean isOptional) {
    String value = getProperty(key, isOptional);
    // Enum.valueOf needs the exact constant name with no case change. An unknown name throws
    // IllegalArgumentException.
    return StringUtils.isEmpty(value) && isOptional ? null : Enum.valueOf(tClass, value);
  }

  private void addValue(String k, Object v) {
    String key = k.toLowerCase();
    // Null values are skipped because Properties, a Hashtable, rejects them.
    if (v == null) {
      return;
    }
    put(key, v);
  }

  private String getValue(String key) {
    String keyName = getPropertyName(key);
    String value = Objects.toString(get(keyName), null);

    // The environment is looked up with the lower-case, dotted key exactly as built, for example
    // "app.key".
    return StringUtils.isEmpty(value) ? System.getenv(keyName) : value;
  }
}
