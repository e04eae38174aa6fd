package io.confluent.encryption.common.configuration;

import io.confluent.encryption.common.crypto.cipher.Stack;
import io.confluent.encryption.common.dynamic.NameResolvers;
import io.confluent.encryption.common.upgrade.UpgradeFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ConfigurationProvider extends org.apache.kafka.common.Configurable {

  static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationProvider.class);
  /**
   * Shared by every caller in the JVM, since interface fields are static.
   */
  static final ScopeRegistry registry = new ScopeRegistry();


  Map<String, String> getConfiguration(String configurationName);

  /**
   * Reads the name with no prefix, so only the bare "encryption.configuration.name" key is seen
   * here.
   */
  static String getConfigurationName(Map<String, ?> currentConfiguration) {
    final ConfigurationProviderConfig serDeConfig =
        new ConfigurationProviderConfig(currentConfiguration, null);
    return serDeConfig.getConfigurationName();
  }

  static Configuration getConfiguration(
      Map<String, ?> currentConfiguration,
      String cipherConfigurationPrefix,
      String encryptionConfigurationPrefix) {

    // Remove null configurations.
    final Map<String, Object> filteredConfiguration = filterConfiguration(currentConfiguration);

    // Get the name of the configuration to load.
    final ConfigurationProviderConfig serDeConfig =
        new ConfigurationProviderConfig(filteredConfiguration, encryptionConfigurationPrefix);
    // The name key is looked up through the encryption prefix, unlike the unprefixed overload
    // above.
    final String configurationName = serDeConfig.getConfigurationName();

    // If a name is specified, load the named configuration.
    if (StringUtils.isNotEmpty(configurationName)) {
      return getConfiguration(
          configurationName,
          filteredConfiguration,
          serDeConfig,
          cipherConfigurationPrefix,
          encryptionConfigurationPrefix);
    } else {
      // if no name is configured, use the configuration specified.

      // Map the configuration (treated as a StackConfig) to the generated configuration.
      Map<String, Object> configuration = stackToConfig(
              cipherConfigurationPrefix,
              encryptionConfigurationPrefix,
              new HashMap<>(filteredConfiguration));

      // Perform any upgrading of configuration to new style.
      return new Configuration(UpgradeFactory.getUpgrade()
          .doUpgrade(configuration),
          cipherConfigurationPrefix,
          encryptionConfigurationPrefix);
    }
  }

  /**
   * Nulls must go first because Collectors.toMap throws on a null value. Keys come from a map, so
   * duplicates cannot occur.
   */
  @NotNull
  static Map<String, Object> filterConfiguration(Map<String, ?> currentConfiguration) {
    return currentConfiguration
        .entrySet()
        .stream()
        .filter(e -> e.getValue() != null)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }


    /**
     * Both prefixes are passed as null, so stackToConfig falls back to the "encryption" prefix.
     */
    static Configuration getConfiguration(String configurationName,
                                   Map<String, Object> configuration) {

        // Remove null configurations.
        final Map<String, Object> filteredConfiguration = filterConfiguration(configuration);

        // Build the provider configuration without a prefix.
        final ConfigurationProviderConfig serDeConfig =
            new ConfigurationProviderConfig(filteredConfiguration, null);
        return getConfiguration(
            configurationName,
            filteredConfiguration,
            serDeConfig, null, null);

    }


  static Configuration getConfiguration(
      String configurationName,
      Map<String, Object> filteredConfiguration,
      ConfigurationProviderConfig serDeConfig,
      String cipherConfigurationPrefix,
      String encryptionConfigurationPrefix) {

    // Map the configuration (treated as a StackConfig) to the generated configuration.
    Map<String, Object> configuration =
        stackToConfig(
            cipherConfigurationPrefix,
            encryptionConfigurationPrefix,
            new HashMap<>(filteredConfiguration));

    // Look up the named configuration unless it is resolved at runtime or the name is empty.
    if (!NameResolvers.shouldResolve(configurationName)
        && !StringUtils.isEmpty(configurationName)) {

      LOGGER.info("Loading configuration '{}'", configurationName);

      // The class comes from "encryption.configuration.class" and defaults to
      // SRConfigurationProvider. A new instance is created and configured with the originals on
      // every call.
      final ConfigurationProvider configurationProvider = serDeConfig.getConfigurationProvider();
      if (configurationProvider != null) {
        // Get the configuration specified with configuration name key.
        Map<String, String> remoteConfiguration =
            configurationProvider.getConfiguration(configurationName);

        // Override any configurations passed in with configuration properties.
        if (remoteConfiguration != null) {
          // Remote values overwrite local and stack values on the same key. This path returns null
          // prefixes because the remote keys are used as they stand.
          remoteConfiguration.forEach(configuration::put);
        }

        // Perform any upgrading of configuration to new style.
        return new Configuration(
            UpgradeFactory.getUpgrade().doUpgrade(configuration), null, null);

      }
    }

    // Nothing was loaded, return provided properties.
    LOGGER.info("No configuration provider defined or configuration will be resolves at runtime.");

    // Perform any upgrading of configuration to new style.
    return new Configuration(UpgradeFactory.getUpgrade().doUpgrade(configuration),
        cipherConfigurationPrefix, encryptionConfigurationPrefix);
  }


  /**
   * For example, with an empty prefix, "encryption.stack.class" names the stack. The stack's
   * configuration gives the defaults, and every explicit property then overrides them. The
   * properties map itself is only read.
   */
  static Map<String, Object> stackToConfig(
      String serializerPrefix,
      String prefix,
      Map<String, Object> properties) {
    // Supply a default value for the prefix in the case where it is
    // not defined.
    if (StringUtils.isEmpty(prefix)) {
      prefix = "encryption";
    }
    Stack stack = getStack(prefix, properties);
    if (stack != null) {
      Map<String, Object> stackConfig = stack.getConfiguration(serializerPrefix);
      LOGGER.info("Stack '{}' found in configuration. Stack configuration:{}",
          stack.getName(),
          dumpMap(stackConfig));
      // Explicit properties win over stack defaults.
      properties.forEach(stackConfig::put);
      return stackConfig;
    } else {
      return properties;
    }
  }

  /**
   * Writes one "\n\tkey = value" line per entry, so {a=1} gives "\n\ta = 1".
   */
  static String dumpMap(Map<String, Object> configs) {
    StringBuilder sb = new StringBuilder();
    configs.keySet().forEach(key -> {
          sb.append("\n\t");
          sb.append(key);
          sb.append(" = ");
          sb.append(configs.get(key));
        }
    );
    return sb.toString();
  }

  /**
   * The key is "<prefix>.stack.class", or "stack.class" for an empty prefix. An absent or empty
   * value yields null. The class name serves as both the registry key and the class to create.
   */
  static Stack getStack(String prefix, Map<String, Object> properties) {
    String className = StringUtils.isEmpty(prefix) ?
        properties.getOrDefault("stack.class", "").toString() :
        properties.getOrDefault(String.format("%s.%s", prefix, "stack.class"), "").toString();

    return StringUtils.isEmpty(className) ? null :
        registry.getOrCreateClass(className, className, properties);

  }
}
