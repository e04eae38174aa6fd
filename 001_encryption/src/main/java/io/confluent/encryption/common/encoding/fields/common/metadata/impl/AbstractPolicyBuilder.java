/*
 * Template builder for policies. It collects the registry client and configuration prefix, lets
 * the subclass fill a property map, creates the policy and then configures it.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractPolicyBuilder<T extends AbstractPolicy> {

  protected SchemaRegistryClient schemaRegistry;
  protected String configurationPrefix;

  public AbstractPolicyBuilder withConfigurationPrefix(String configurationPrefix) {
    this.configurationPrefix = configurationPrefix;
    return this;
  }

  public AbstractPolicyBuilder withSchemaRegistry(SchemaRegistryClient schemaRegistry) {
    this.schemaRegistry = schemaRegistry;
    return this;
  }

  protected AbstractPolicyBuilder() {
  }

  public T build() {
    // A registry client is required; build throws NullPointerException without one.
    Objects.requireNonNull(schemaRegistry);
    Map<String, Object> properties = new HashMap<>();
    buildProperties(properties);
    T policy = getInstance();
    // Configuration runs after the instance exists, so the policy's constructors never see the
    // properties.
    policy.configure(configurationPrefix, properties, schemaRegistry);

    return policy;
  }

  protected abstract void buildProperties(Map<String, Object> properties);

  protected abstract T getInstance();
}
