/*
 * Serializer-side twin of AvroInnerDeserializer. It exposes KafkaAvroSerializer's schema registry
 * client, key and value subject name strategies and subject name lookup through the
 * InnerSerializer interface.
 */
package io.confluent.encryption.serializers.avro.internal;

import io.confluent.encryption.serializers.internal.InnerSerializer;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.KafkaAvroSerializer;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

public class AvroInnerSerializer extends KafkaAvroSerializer implements InnerSerializer<Object> {

  @Override
  public String getSubjectName(String topic, boolean isKey, Object value, ParsedSchema schema) {
      // Public override that delegates unchanged to the inherited implementation.
      return super.getSubjectName(topic, isKey, value, schema);
    }

  @Override
  public SchemaRegistryClient getSchemaRegistryClient() {
    return schemaRegistry;
  }

  @Override
  public SubjectNameStrategy getSubjectNameStrategy(boolean isKey) {
    // Casts the inherited strategy fields. A strategy of another type throws ClassCastException.
    return isKey ? (SubjectNameStrategy) keySubjectNameStrategy
        : (SubjectNameStrategy) valueSubjectNameStrategy;
  }
}
