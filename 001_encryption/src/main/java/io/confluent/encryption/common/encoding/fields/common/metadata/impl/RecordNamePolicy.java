package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;

/**
 * Creates a subject name for metadata from the full name of the record schema
 * followed by the suffix '-metadata'.
 */
public class RecordNamePolicy extends AbstractPolicy {

  @Override
  protected String getMetaDataSubject(String topic, String subject, SecuredSchema objectSchema) {
    // Example: a record "example.Order" reads metadata from subject "example.Order-metadata". The
    // topic and data subject are ignored.
    return objectSchema.getFullName() + "-metadata";
  }
}
