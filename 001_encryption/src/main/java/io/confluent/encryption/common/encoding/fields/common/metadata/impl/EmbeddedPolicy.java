/*
 * Policy that never asks the registry for metadata. Both lookups return a new embedded provider
 * with the latest classifications, ignoring the topic, subject and headers, and nothing is cached.
 * Classifications are null when configure has not run.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataProvider;

import org.apache.kafka.common.header.Headers;

public class EmbeddedPolicy extends AbstractPolicy {

  @Override
  public MetadataProvider getMetadataProvider(
      String topic,
      String subject,
      SecuredSchema objectSchema) {
    return new EmbeddedMetadataProvider(objectSchema)
        .setClassifications(getLatestClassifications());
  }

  @Override
  public MetadataProvider getMetadataProvider(
      String topic,
      Headers headers,
      String subject,
      SecuredSchema objectSchema,
      boolean forKey) {
    return new EmbeddedMetadataProvider(objectSchema)
        .setClassifications(getLatestClassifications());
  }

  @Override
  protected String getMetaDataSubject(String topic, String subject, SecuredSchema objectSchema) {
    return subject;
  }
}
