/*
 * Exposes KafkaAvroDeserializer's protected schema registry client and its key and value subject
 * name strategies through the InnerDeserializer interface. It also offers the inherited subject
 * name lookup as a public method.
 */
package io.confluent.encryption.serializers.avro.internal;

import io.confluent.encryption.serializers.internal.InnerDeserializer;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.KafkaAvroDeserializer;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

public class AvroInnerDeserializer extends KafkaAvroDeserializer implements InnerDeserializer<Object> {

  @Override
  public String getSubjectName(String topic, boolean isKey, Object value, ParsedSchema schema) {
    // Re-declared as public and delegates unchanged to the inherited implementation.
    return super.getSubjectName(topic, isKey, value, schema);
  }

  @Override
  public SchemaRegistryClient getSchemaRegistryClient() {
    return schemaRegistry;
  }

  @Override
  public SubjectNameStrategy getSubjectNameStrategy(boolean isKey) {
    // Casts the inherited strategy fields. A configured strategy of another type would throw
    // ClassCastException here.
    return isKey ? (SubjectNameStrategy) keySubjectNameStrategy
        : (SubjectNameStrategy) valueSubjectNameStrategy;
  }
}
