/*
 * Final stage of the Avro chain: field-encrypts an in-memory Avro object and serializes it back to
 * bytes for the topic and headers in the execution context. Configuration first sets up the
 * serializer. It then builds the field encryption encoder from the serializer's schema registry
 * client and subject name strategy, so both use the same client.
 */
package io.confluent.encryption.replicator.encrypt.avro;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.avro.AVROFieldEncryptionEncoder;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.KafkaAvroSerializer;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

public class AvroSerializerEncoder extends AbstractEncoder<Object, byte[]> {

  /**
   * Subclass that exposes the serializer's registry client and subject name strategies;
   * getSubjectName just delegates to the parent.
   */
  public static class Serializer extends KafkaAvroSerializer {
    @Override
    public String getSubjectName(
        String topic,
        boolean isKey,
        Object record,
        ParsedSchema schema
    ) {
      return super.getSubjectName(topic, isKey, record, schema);
    }

    public SchemaRegistryClient getSchemaRegistryClient() {
      return this.schemaRegistry;
    }

    public SubjectNameStrategy getSubjectNameStrategy(boolean isKey) {
      return isKey
          ? (SubjectNameStrategy) keySubjectNameStrategy
          : (SubjectNameStrategy) valueSubjectNameStrategy;
    }
  }

  private final Serializer serializer = new Serializer();
  private final boolean isKeyEncoder;
  private final String configurationPrefix;
  /**
   * Null until configure runs, so calling processEncoding before configure fails.
   */
  private AVROFieldEncryptionEncoder<Object> encoder;

  public AvroSerializerEncoder(boolean isKeyEncoder, String configurationPrefix) {
    this.isKeyEncoder = isKeyEncoder;
    this.configurationPrefix = configurationPrefix;
  }

  @Override
  protected byte[] processEncoding(
      Object dataToEncode,
      EncodingExecutionContext executionContext) {
    return serializer.serialize(
        executionContext.getTopic(),
        executionContext.getHeaders(),
        encoder.encode(
            dataToEncode,
            executionContext
        )
    );
  }

  @Override
  public void configure(Map<String, ?> map) {
    // The serializer is configured first because its registry client and strategy are read
    // afterwards to build the field encoder.
    serializer.configure(map, isKeyEncoder);
    this.encoder = new AVROFieldEncryptionEncoder<>(
        configurationPrefix,
        serializer.getSchemaRegistryClient(),
        serializer.getSubjectNameStrategy(isKeyEncoder)
    );
    encoder.configure(map);
  }
}
