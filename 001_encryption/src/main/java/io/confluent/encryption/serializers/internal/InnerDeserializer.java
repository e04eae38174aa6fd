/*
 * Kafka deserializer contract that also exposes schema registry access, the subject name for a
 * record and schema, the registry client, and the key or value subject strategy, for building
 * field decoders.
 */
package io.confluent.encryption.serializers.internal;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import org.apache.kafka.common.serialization.Deserializer;

public interface InnerDeserializer<T> extends Deserializer<T> {
  String getSubjectName(String topic, boolean isKey, Object value, ParsedSchema schema);
  SchemaRegistryClient getSchemaRegistryClient();
  SubjectNameStrategy getSubjectNameStrategy(boolean isKey);
}
