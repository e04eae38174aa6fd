package io.confluent.encryption.common.configuration;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.utils.Utils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides surrogate instantiation with scope registry or reflection to initialize classes.
 */
public class ScopeRegistry {
  private static final Logger log = LoggerFactory.getLogger(ScopeRegistry.class);
  /**
   * Per-registry cache from alias or type name to instance. Null is never stored, and the
   * synchronized methods guard it.
   */
  private final Map<String, Object> registry;

  /**
   * Static and shared by every registry: maps an alias, or an already resolved class name, to its
   * class.
   */
  private static final Map<String, Class<?>> registeredProviders = new ConcurrentHashMap<>();

  static {
    // Only the io.confluent.encryption package is scanned. Builder aliases, then Alias, then
    // Aliases are registered, so a later put wins for a duplicate name. Any failure is logged and
    // swallowed, leaving lookups to fall back to Class.forName.
    try {
      Reflections reflections = new Reflections("io.confluent.encryption");

      Set<Class<?>> classes = reflections.getTypesAnnotatedWith(Builder.class);

      for (Class<?> c : classes) {
        final Builder builderAnnotation = c.getAnnotation(Builder.class);
        // A Builder with an empty Alias registers nothing.
        if (builderAnnotation != null && !StringUtils.isEmpty(builderAnnotation.Alias())) {
          registeredProviders.put(builderAnnotation.Alias(), c);
        }
      }

      classes = reflections.getTypesAnnotatedWith(Alias.class);

      for (Class<?> c : classes) {
        final Alias aliasAnnotation = c.getAnnotation(Alias.class);
        if (aliasAnnotation == null) {
          //has to be a weird situation.
          continue;
        }
        registeredProviders.put(aliasAnnotation.value(), c);
      }

      classes = reflections.getTypesAnnotatedWith(Aliases.class);

      for (Class<?> c : classes) {
        final Aliases aliasAnnotation = c.getAnnotation(Aliases.class);
        if (aliasAnnotation == null) {
          //has to be a weird situation.
          continue;
        }

        for (String alias : aliasAnnotation.value()) {
          registeredProviders.put(alias, c);
        }
      }
    } catch (Throwable e) {
      log.error("Error while auto registering providers.", e);
    }
  }

  public ScopeRegistry() {
    this.registry = new HashMap<>();
  }

  /**
   * This will attempt to return an instance of the the required type associated with the alias. If
   * one does not exist, it will try to create one using a class type found in the properties under
   * the cfgKey with the aliasName interpolated into the - cfgKey see: String.format(cfgKey,
   * aliasName) to be used in the instantiation (the interpolated value needs to corresponded to a
   * class name that is available on the classpath, all classes used should have a default
   * constructor.  If the intended instance is to be registered and used by other then {@link
   * #getOrCreateClass(String, String, Map)} should be used.
   *
   * @param aliasName This is used to reference a previously used provider associated with this
   *     name, if none previously registered then one will be created.
   * @param cfgKey This represents the property key to get the class type from.  This is then used
   *     with the aliasName to create a new instance or null if the cfgKey has not been set.
   * @param properties {@link java.util.Properties} that provide
   * @param <C> The type of the object created.
   * @return Either a previously created object or newly created object, if the cfgKey was not
   *     specified then null.
   * @see #getOrCreateClass(String, String, Map)
   */
  @SuppressWarnings("unchecked")
  public synchronized <C> C getOrCreate(String aliasName, String cfgKey,
      Map<String, ?> properties) {
    C instance = (C) registry.get(aliasName);
    if (instance == null) {
      // cfgKey is a format pattern: "%s.class" with alias "kms" gives "kms.class". The value must
      // be a String.
      String providerKey = String.format(cfgKey, aliasName);
      String providerClassType = (String) properties.get(providerKey);

      // No provider was configured.
      if (StringUtils.isEmpty(providerClassType)) {
        log.debug("'{}' no class type defined.", providerKey);
        // Returns without caching, so a later call reads the properties again.
        return null;
      }
      instance = getInstance(aliasName, providerClassType, properties);
      if (instance != null) {
        registry.put(aliasName, instance);
      }
    }
    return instance;
  }

  /**
   * This will get an instance of type C using the classType to determines its class type using the
   * {@link #getInstance(String, String, Map)} method and register it under the aliasName for future
   * lookups.
   *
   * @param alias The alias name of the instance
   * @param classType The class type of the instance
   * @param properties The properties to use for configuration
   * @param <C> The type of the instance to return
   * @return The instance created or looked up.
   */
  @SuppressWarnings("unchecked")
  public synchronized <C> C getOrCreateClass(String alias, String classType, Map<String, ?> properties) {
    // Cached only by alias, so a later call with the same alias and a different classType returns
    // the first instance.
    C instance = (C) registry.get(alias);
    if (instance == null) {
      synchronized (this) {
        instance = getInstance(alias, classType, properties);
        if (instance != null) {
          registry.put(alias, instance);
        }
      }
    }
    return instance;
  }

  /**
   * This will retrieve an instance of C. First it will check if the property exists under the
   * aliasCfgKey name (the value is interpolated by the {@link String#format(String, Object...)}
   * with the prefix, e.g. String.format(aliasCfgKey, prefix)). If it does then a check is then made
   * to see if there was a previously constructed object associated with the alias name.  If it does
   * exists then it is returned.  An instance is then created from the class type specified by a
   * configuration cfgKey (the value is interpolated into the
   * classCfgKey via {@link String#format(String, Object...)}.
   *
   * @param aliasCfgKey The name of the configuration setting that contains the string need to get
   *     or construct an instance of C.
   * @param classCfgKey The name of the configuration setting that provides the class type instance
   *     of C from which one will be constructed.
   * @param prefix The prefix to use in interpolating the value of the aliasCfgKey.
   * @param properties The configuration for the setting of the eventual object instance for
   *     registry cache and construction.
   * @param <C> The type to return.
   * @return The configured object
   */
  @SuppressWarnings("unchecked")
  public <C> C getOrCreate(String aliasCfgKey, String classCfgKey, String prefix,
      Map<String, ?> properties) {
    // aliasCfgKey "%s.provider" with prefix "producer" reads "producer.provider". This method is
    // not synchronized itself, but the overload it calls is.
    String aliasName = (String) properties.get(String.format(aliasCfgKey, prefix));
    if (StringUtils.isEmpty(aliasName)) {
      return null;
    }
    return getOrCreate(aliasName, classCfgKey, properties);
  }

  /**
   * This will attempt to return an instance of the the required type associated with the alias. If
   * one does not exist, it will try to create one using a class type found associated with the
   * aliasOrClassTypeName, in the properties. The type found can either be an alias of supported
   * types in the {@link #registeredProviders}, or a class type, see {@link
   * ScopeRegistry#getInstance(String, String, Map)} for more details.
   *
   * @param propertyKey The name of the property key to get the value from of the alias or class
   *    type to use.
   * @param properties The configuration for the setting of the eventual object instance for
   *    registry cache and construction.
   * @param <C> The type to return.
   * @return either the found item in the registry or the newly constructed instance
   */
  @SuppressWarnings("unchecked")
  public synchronized <C> C getOrCreate(String propertyKey, Map<String, ?> properties) {
    // A missing key is logged and yields null rather than an exception.
    if (!properties.containsKey(propertyKey)) {
      log.error("Property '{}' not found.", propertyKey);
      return null;
    }
    String aliasOrClassTypeName = (String) properties.get(propertyKey);
    // Cached under the property's value, so two keys naming the same alias or class share one
    // instance.
    if (registry.containsKey(aliasOrClassTypeName)) {
      return (C) registry.get(aliasOrClassTypeName);
    }
    C instance;
    synchronized (this) {
      // The alias passed here is null, so a builder gets no prefix and a Singleton-scoped type is
      // not shared.
      instance = getInstance(null, aliasOrClassTypeName, properties);
      if (instance != null) {
        registry.put(aliasOrClassTypeName, instance);
      } else {
        log.error("Type '{}' not found.", aliasOrClassTypeName);
      }
    }
    return instance;
  }

  /**
   * This will get an instance of type C. If `classType` is an alias found in the {@link
   * #registeredProviders} then that class will be used to instantiate the class. The {@link
   * Builder} annotation defines which {@link AbstractBuilder} will be used to instantiate the
   * class. If no {@link Builder} annotation is specified it will just try to execute the class's
   * default constructor to instantiate.  If `classType` is not found in the {@link
   * #registeredProviders} then the classType will be passed to Class.forName() to find in the
   * classpath, and then construct using the default constructor and configure the instance upon
   * class construction.
   *
   * @param alias The alias name of the instance
   * @param classType The class type of the instance
   * @param properties The properties to use for configuration
   * @param <C> The type of the instance to return
   * @return The instance created or looked up.
   */
  @SuppressWarnings("unchecked")
  private <C> C getInstance(String alias, String classType, Map<String, ?> properties) {
    // Registered aliases are checked first, then the name is tried as a class name. An unknown
    // name throws RuntimeException rather than returning null.
    Class<?> registeredType = registeredProviders.get(classType);
    if (registeredType == null) {
      try {
        registeredType = Class.forName(classType);
      } catch (ClassNotFoundException e) {
        log.error("Error instantiating class '{}'", classType, e);
        throw new RuntimeException(e);
      }
      // The resolved class is cached under its name so later lookups skip Class.forName.
      synchronized (registeredProviders) {
        // cache the resolved class for later lookups
        registeredProviders.put(classType, registeredType);
      }
    }
    Class<C> tType = (Class<C>) registeredType;

    final Builder builderAnnotation = tType.getAnnotation(Builder.class);
    final Scope scopeAnnotation = tType.getAnnotation(Scope.class);
    C value;

    // Singleton instances are shared JVM-wide through ConfigurationUtils, keyed by alias across
    // all registries. The same alias with different properties throws ConfigException.
    if (scopeAnnotation != null && scopeAnnotation.value() == Scope.Scopes.Singleton) {
      value = ConfigurationUtils.getOrCreateSharedInstance(
          alias,
          () -> builderAnnotation != null
            ? getClassInstanceWithBuilder(alias, builderAnnotation.value(), properties)
            : getClassInstance(alias, tType, properties),
          properties);
    } else {
      // A Builder annotation takes precedence over construction through the default constructor.
      value = builderAnnotation != null
          ? getClassInstanceWithBuilder(alias, builderAnnotation.value(), properties)
          : getClassInstance(alias, tType, properties);
    }
    return value;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private <C> C getClassInstanceWithBuilder(String name,
      Class<? extends AbstractBuilder<?, ?>> builderClass, Map<String, ?> properties) {
    log.info("Creating instance from builder of type '{}' with name '{}'.", builderClass.getName(),
        name);
    // The builder gets the name as its prefix and this registry, so the providers it creates
    // register here.
    return (C) ((AbstractBuilder) Utils.newInstance(builderClass))
        .withProperties(properties)
        .withPrefix(name)
        .withRegistry(this)
        .build();
  }

  @SuppressWarnings("unchecked")
  private <C> C getClassInstance(String name, Class<C> classType, Map<String, ?> properties) {
    log.info("Creating instance of type '{}' with name '{}'.", classType, name);
    C instance = Utils.newInstance(classType);
    // The Kafka Configurable is checked first. An instance implementing both interfaces is
    // configured without name or registry, and one implementing neither is returned as
    // constructed.
    if (instance instanceof org.apache.kafka.common.Configurable) {
      ((org.apache.kafka.common.Configurable) instance).configure(properties);
    } else if (instance instanceof io.confluent.encryption.common.configuration.Configurable) {
      ((Configurable) instance).configure(properties, name, this);
    }
    return instance;
  }
}
