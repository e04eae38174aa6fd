/*
 * Builds and configures the MetadataPolicy for an optional scope. Without a schema registry client
 * no policy is returned. Otherwise the class named by the metadata policy setting is obtained
 * through a ScopeRegistry, and an EmbeddedPolicy is used when none results. The chosen policy is
 * configured before it is handed back.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata;

import io.confluent.encryption.common.configuration.ScopeRegistry;
import io.confluent.encryption.common.encoding.fields.common.metadata.impl.EmbeddedPolicy;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataPolicyFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(MetadataPolicyFactory.class);

  public static MetadataPolicy getPolicy(
      Map<String, ?> properties,
      SchemaRegistryClient schemaRegistry) {
    return getPolicy(null, properties, schemaRegistry);
  }

  public static MetadataPolicy getPolicy(String scope,
      Map<String, ?> properties,
      SchemaRegistryClient schemaRegistry) {

    // Callers must handle a null result when no registry client is supplied.
    if (schemaRegistry == null) {
      return null;
    }

    ScopeRegistry scopeRegistry = new ScopeRegistry();
    MetadataPolicy instance = scopeRegistry.getOrCreate(
        scope, MetadataPolicyFactoryCfg.METADATA_POLICY, properties);

    // Fall back to embedded policy.
    if ( instance == null ) {
      LOGGER.info("No policy specified, falling back to embedded policy");
      instance = new EmbeddedPolicy();
    }

    try {
      instance.configure(scope, properties, schemaRegistry);
      return instance;
    } catch ( Throwable e ) {
      // Any failure during configure is logged and rethrown wrapped in a RuntimeException, so a
      // policy that fails to configure is never returned.
      LOGGER.error("Error instantiating class '{}'", instance.getClass(), e);
      throw new RuntimeException(e);
    }
  }
}
