/*
 * Defines a pluggable, closeable policy that supplies a MetadataProvider for a subject's secured
 * schema. The provider comes either from record headers or from the subject alone. The
 * configuration and close hooks do nothing by default.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.io.Closeable;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

public interface MetadataPolicy extends Closeable {

  String METADATA_HEADER_KEY = "metadata";

  /**
   * The default returns false, so field processing stays on unless an implementation overrides
   * this to return true.
   */
  default boolean disableFieldsProcessing() {
    return false;
  }

  MetadataProvider getMetadataProvider(
      String scope,
      Headers headers,
      String subject,
      SecuredSchema securedSchema,
      boolean useLatestVersion);

  MetadataProvider getMetadataProvider(
      String scope,
      String subject,
      SecuredSchema securedSchema);

  default void configure(
      String scope,
      Map<String, ?> properties,
      SchemaRegistryClient schemaRegistry) {
    // Override to provide configuration
  }

  @Override
  default void close() {
    // Override to close any resources
  }
}
