/*
 * Specializes the field deserializer for Avro: a KafkaAvroDeserializer subclass reads the bytes,
 * and an AVRO field decryption decoder, built from that deserializer's schema registry client and
 * its key or value subject name strategy, processes the result.
 */
package io.confluent.encryption.serializers.internal;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.fields.avro.AVROFieldDecryptionDecoder;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.KafkaAvroDeserializer;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

public class AvroFieldDeserializer<T> extends AbstractFieldDeserializer<T, AvroFieldDeserializer.AVROInnerDeserializer> {

  /**
   * Exposes protected KafkaAvroDeserializer state, the registry client and subject strategies,
   * through the InnerDeserializer interface.
   */
  public static class AVROInnerDeserializer extends KafkaAvroDeserializer implements InnerDeserializer<Object> {
    @Override
    public String getSubjectName(String topic, boolean isKey, Object value, ParsedSchema schema) {
      return super.getSubjectName(topic, isKey, value, schema);
    }

    @Override
    public SchemaRegistryClient getSchemaRegistryClient() {
      return schemaRegistry;
    }

    @Override
    public SubjectNameStrategy getSubjectNameStrategy(boolean isKey) {
      // Returns the key or value strategy; the casts assume the configured strategies are
      // SubjectNameStrategy instances.
      return isKey ? (SubjectNameStrategy) keySubjectNameStrategy : (SubjectNameStrategy) valueSubjectNameStrategy;
    }
  }

  public AvroFieldDeserializer(EncryptionStack stack) {
    // The lambda runs inside configure, after the inner deserializer is configured, so the client
    // and strategy it reads come from that configuration.
    super(stack, new AVROInnerDeserializer(),
        (isKeyDecoder, deserializer) -> new AVROFieldDecryptionDecoder<>(
            deserializer.getSchemaRegistryClient(),
            deserializer.getSubjectNameStrategy(isKeyDecoder)
        ));
  }
}
