package io.confluent.encryption.common.configuration;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.utils.Utils;

/**
 * Utility class for processing configurations.
 */
public class ConfigurationUtils {

  /**
   * Extracts the properties with the specified prefix from input.
   *
   * @param input  map containing all properties
   * @param prefix the prefix on the properties that we are filtering
   * @return the properties that start with prefix, the prefix is stripped off in the output map
   */
  public static Map<String, Object> withPrefix(Map<?, ?> input, String prefix) {
    Map<String, Object> out = new HashMap<>();
    // A null or empty prefix copies every entry unchanged. Keys must be Strings, or the cast
    // throws ClassCastException.
    if (StringUtils.isEmpty(prefix)) {
      input.forEach((k, v) -> out.put((String) k, v));
    } else {
      // Prefixes "kms" and "kms." behave the same: "kms.url" becomes "url", while "kmsx.url" and a
      // bare "kms" key are dropped.
      String dotPrefix = prefix.endsWith(".") ? prefix : (prefix + ".");
      input.forEach((k, v) -> {
        if (((String) k).startsWith(dotPrefix)) {
          out.put(((String) k).substring(dotPrefix.length()), v);
        }
      });
    }
    return out;
  }

  /**
   * One lock guards both maps, so an instance and its configuration are always added and cleared
   * together.
   */
  private static final ReentrantLock sharedLock = new ReentrantLock();

  private static final Map<String, Object> sharedInstances = new HashMap<>();

  private static final Map<String, Map<String, ?>> sharedConfigs = new HashMap<>();

  /**
   * Get a shared instance by name
   *
   * @param sharedRef The shared instance's name
   * @param <T>       The type for the instance
   * @return The instance, or null if not found.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getSharedInstance(String sharedRef) {
    sharedLock.lock();
    try {
      if (!sharedInstances.containsKey(sharedRef)) {
        return null;
      }
      return (T) sharedInstances.get(sharedRef);
    } finally {
      sharedLock.unlock();
    }
  }

  /**
   * Get the shared instance of the name specified in the @{code sharedRef} otherwise create it
   * using the @{code supplier} provided.  This method locks the create of the @{code sharedRef}.
   * If you planning on creating the object regardless of the existence of the shared instance
   * then use this otherwise use @{code getSharedInstance}
   *
   * @param sharedRef The name of the shared instance
   * @param supplier  This is only lazy invoked when the shared resource is being created
   * @param <T>       The type of the shared resource
   * @return The shared instance if one exists otherwise it will create one using the @{code
   *     supplier}
   */
  @SuppressWarnings("unchecked")
  public static <T> T getOrCreateSharedInstance(String sharedRef, Supplier<T> supplier,
      Map<String, ?> config) {
    // A null name means no sharing: the supplier runs on every call and nothing is cached.
    if (sharedRef == null) {
      return supplier.get();
    }
    sharedLock.lock();
    try {
      if (sharedInstances.containsKey(sharedRef)) {
        // Validate instances with the same name have the same configuration
        if (!Objects.equals(config, sharedConfigs.get(sharedRef))) {
          throw new ConfigException("Requested shared instance '" + sharedRef + "' has"
              + " different configuration from existing one");
        }
        return (T) sharedInstances.get(sharedRef);
      } else {
        // The supplier runs while the lock is held, so other callers wait for it. If it throws,
        // nothing is stored.
        T instance = supplier.get();
        sharedInstances.put(sharedRef, instance);
        sharedConfigs.put(sharedRef, config);
        return instance;
      }
    } finally {
      sharedLock.unlock();
    }
  }

  /**
   * Resets the shared instances, this is useful when instances have been released and you no
   * longer want to use the instance in the shared instances.
   */
  public static void resetSharedInstances() {
    sharedLock.lock();
    try {
      sharedInstances.clear();
      sharedConfigs.clear();
    } finally {
      sharedLock.unlock();
    }
  }

  /**
   * Return a configured instance. Configures an object in the same type.
   *
   * @param t      the class of the instance to create
   * @param config extra configuration parameters
   */
  public static <T> T getConfiguredInstance(Class<T> t, Map<String, Object> config) {
    return getConfiguredInstance(t, t, config);
  }

  /**
   * Return a configured instance. If the configuration has a `shared` key, the instance is
   * shared under that name.
   *
   * @param k      class of the instance to create
   * @param t      type the instance must have, and is returned as
   * @param config extra configuration parameters
   */
  public static <T> T getConfiguredInstance(Class<?> k, Class<T> t, Map<String, Object> config) {
    Objects.requireNonNull(k);
    Objects.requireNonNull(t);
    Objects.requireNonNull(config);
    // The "shared" value must be a String. The full map, including the "shared" key, is what later
    // requests are compared against.
    return getOrCreateSharedInstance(
        (String) config.get("shared"),
        () -> createConfiguredInstance(k, t, config),
        config
    );
  }

  /**
   * Return a configured instance. Configures an object of the specified class.
   *
   * @param k      class of the instance to create
   * @param t      type the instance must have, and is returned as
   * @param config extra configuration parameters
   */
  public static <T> T createConfiguredInstance(Class<?> k, Class<T> t, Map<String, Object> config) {
    Objects.requireNonNull(k);
    Objects.requireNonNull(t);
    Object instance = Utils.newInstance(k);
    // The type is checked before configure, so configure never runs on an instance of the wrong
    // type.
    if (!t.isInstance(instance)) {
      throw new ConfigException(k + " is not an instance of " + t.getName());
    }
    // Only instances of the Kafka Configurable are configured. Others are returned as constructed.
    if (instance instanceof org.apache.kafka.common.Configurable) {
      ((org.apache.kafka.common.Configurable) instance).configure(config);
    }
    return t.cast(instance);
  }
}
