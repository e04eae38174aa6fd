package io.confluent.encryption.common.configuration;

import java.util.Map;

/**
 * Provides a base implementation for properties based builders.
 *
 * @param <C> The type this create
 * @param <TB> the type of builder this is
 */
@SuppressWarnings("unchecked")
public abstract class AbstractBuilder<C, TB extends AbstractBuilder<C, TB>> {
  private String prefix;
  private Map<String, ?> properties;
  private ScopeRegistry registry;

  // tag::builder[]
  /**
   * Returns the prefix in the properties that this should use to configure itself.
   */
  public String getPrefix() {
    return prefix;
  }

  /**
   * Returns the properties that this should use to configure itself.
   */
  public Map<String, ?> getProperties() {
    return properties;
  }

  /**
   * A null map and an empty map both count as having no properties.
   */
  public boolean hasProperties() {
    return properties != null && !properties.isEmpty();
  }

  /**
   * Created lazily on first access, so a builder never given a registry still gets its own empty
   * one, and later calls return that same instance.
   */
  public ScopeRegistry getRegistry() {
    if (registry == null) {
      registry = new ScopeRegistry();
    }
    return registry;
  }

  protected AbstractBuilder() {
  }

  /**
   * Sets the properties that this should use to configure itself.
   *
   * @param properties the properties for configuration
   * @return this builder
   */
  public TB withProperties(Map<String, ?> properties) {
    this.properties = properties;
    // This unchecked cast holds only when a subclass declares itself as TB, as in Foo extends
    // AbstractBuilder<X, Foo>.
    return (TB) this;
  }

  /**
   * Sets the prefix in the properties that this should use to configure itself.
   *
   * @param prefix the prefix for the properties
   * @return this builder
   */
  public TB withPrefix(String prefix) {
    this.prefix = prefix;
    return (TB) this;
  }

  /**
   * Sets the registry by which this should register any providers.
   *
   * @param registry the registry
   * @return this builder
   */
  public TB withRegistry(ScopeRegistry registry) {
    this.registry = registry;
    return (TB) this;
  }

  public abstract C build();
// end::builder[]
}
