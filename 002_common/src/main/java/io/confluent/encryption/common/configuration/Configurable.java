package io.confluent.encryption.common.configuration;

import java.util.Map;

/**
 * Supports configuration and a context.
 */
public interface Configurable {

  // tag::configurable[]
  /**
   * Configure this object with the given configuration properties and name.
   */
  void configure(Map<String, ?> configs, String name);

  /**
   * Configure this object with the given configuration properties, based upon the given name and
   * scopeRegistry.
   */
  default void configure(Map<String, ?> configs, String name, ScopeRegistry scopeRegistry) {
    // This default ignores the registry, so an implementation that needs it must override this
    // overload.
    configure(configs, name);
  }
  // end::configurable[]
}
