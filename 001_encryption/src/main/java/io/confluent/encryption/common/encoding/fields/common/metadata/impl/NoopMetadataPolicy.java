/*
 * Policy that turns metadata off. Both lookups return null for any input, so callers receive no
 * provider.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataPolicy;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataProvider;

import org.apache.kafka.common.header.Headers;

/**
 * Disables metadata
 */
public class NoopMetadataPolicy implements MetadataPolicy {

  @Override
  public MetadataProvider getMetadataProvider(
          String topic,
          Headers headers,
          String subject,
          SecuredSchema schema,
          boolean forKey) {
    return null;
  }

  @Override
  public MetadataProvider getMetadataProvider(String topic,
                                              String subject,
                                              SecuredSchema schema) {
    return null;
  }

  @Override
  public boolean disableFieldsProcessing() {
    // Reports that field-level processing should be skipped for this policy.
    return true;
  }
}
