/*
 * Hands out one context per resolved configuration name and remembers which configuration each
 * topic uses. configure reads the configuration name and, if it is a resolve trigger, the resolver
 * to apply. getContext, which needs configure first, resolves the name for a new topic, builds the
 * context through the supplier once per configuration, and serves later calls for that topic from
 * the topic map.
 */
package io.confluent.encryption.common.dynamic;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.configuration.Configurable;
import io.confluent.encryption.common.configuration.Configuration;
import io.confluent.encryption.common.configuration.ConfigurationProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RuntimeContextProvider<T extends AbstractContext> implements Configurable {

  /**
   * Contexts keyed by configuration name, with "default" standing for an empty or null name.
   */
  private final Map<String, T> contexts = new HashMap<>();

  /**
   * Topic to configuration key; once a topic is recorded here, later calls skip the resolver.
   */
  private final Map<String, String> topicsToConfiguration = new HashMap<>();

  private String configurationName;

  private boolean canBeResolved;

  private NameResolvers resolvers ;

  private String resolverName;

  private Map<String, Object> configuration = null;

  @Override
  public void configure(Map<String, ?> map, String prefix) {
    this.resolvers = new NameResolvers(map);
    // This copy is what later configuration lookups in getContext read.
    this.configuration = new HashMap<>(map);
    this.configurationName = ConfigurationProvider.getConfigurationName(map);
    NameResolvers.KeyNameResolver keyNameResolver =
        NameResolvers.getKeyNameResolver(this.configurationName);

    this.resolverName = keyNameResolver.getResolverName();
    // For a trigger this replaces the raw name with "${resolve}", which the resolver later maps
    // per topic.
    this.configurationName = keyNameResolver.getCipherName();
    this.canBeResolved = keyNameResolver.isResolvable();
  }

  public T getContext(String topicName, RuntimeContextSupplier<T> contextSupplier) {
    if (topicsToConfiguration.containsKey(topicName)) {
      return contexts.get(topicsToConfiguration.get(topicName));

    } else {
      // Only resolvable names go through the resolver; for example "${resolve:regex}" with a
      // pattern matching topic "orders" gives that pattern's value.
      String configName =
          canBeResolved
              ? resolvers.getResolver(resolverName)
              .resolve(configurationName, topicName)
              : configurationName;

      String configKey = StringUtils.isEmpty(configName) ? "default" : configName;
      if (!contexts.containsKey(configKey)) {
        // The lookup uses the unmapped configName, which may be null or empty, while the cache
        // uses configKey.
        Configuration cfg =
            ConfigurationProvider.getConfiguration(configName, configuration);
        T dynamicContext =
            contextSupplier.get(
                new EncryptionStack(cfg.getConfiguration()),
                cfg.getConfiguration());
        contexts.put(configKey, dynamicContext);
        topicsToConfiguration.put(topicName, configKey);

        return dynamicContext;

      } else {
        topicsToConfiguration.put(topicName, configKey);

        return contexts.get(configKey);
      }
    }
  }
}
