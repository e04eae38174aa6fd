/*
 * Derives the metadata subject from the topic alone: topic "orders" gives "orders-metadata",
 * whatever the subject or schema.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;

public class TopicNamePolicy extends AbstractPolicy {

  @Override
  protected String getMetaDataSubject(String topic, String subject, SecuredSchema objectSchema) {
    return topic + "-metadata";
  }

}
