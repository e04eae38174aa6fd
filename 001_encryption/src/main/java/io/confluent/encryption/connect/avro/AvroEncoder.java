/*
 * Serializes an Avro value to Confluent Avro bytes after encrypting selected fields. configure
 * builds the Serializer first and then an AVROFieldEncryptionEncoder that reuses the serializer's
 * registry client and subject strategy along with the configuration prefix. processEncoding runs
 * the field encoder and serializes its output under the topic and headers held in the execution
 * context.
 */
package io.confluent.encryption.connect.avro;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.avro.AVROFieldEncryptionEncoder;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.KafkaAvroSerializer;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

public class AvroEncoder extends AbstractEncoder<Object, byte[]> {

  /**
   * Re-exposes the registry client and key or value subject strategy of KafkaAvroSerializer so the
   * field encoder can share them.
   */
  public static class Serializer extends KafkaAvroSerializer {

    public Serializer() {
      super();
    }

    @Override
    public String getSubjectName(String topic, boolean isKey, Object value, ParsedSchema schema) {
      return super.getSubjectName(topic, isKey, value, schema);
    }

    public SchemaRegistryClient getSchemaRegistryClient() {
      return this.schemaRegistry;
    }

    public SubjectNameStrategy getSubjectNameStrategy(boolean isKey) {
      return isKey ? (SubjectNameStrategy) keySubjectNameStrategy
          : (SubjectNameStrategy) valueSubjectNameStrategy;
    }
  }

  private final boolean isKeyEncoder;
  /**
   * Handed to the field encoder; null when the one-argument constructor is used.
   */
  private final String configurationPrefix;
  private Serializer serializer;
  private AVROFieldEncryptionEncoder<Object> encoder;

  public AvroEncoder(String configurationPrefix, boolean isKeyEncoder) {
    this.configurationPrefix = configurationPrefix;
    this.isKeyEncoder = isKeyEncoder;
  }

  public AvroEncoder(boolean isKeyEncoder) {
    this(null, isKeyEncoder);
  }

  @Override
  protected byte[] processEncoding(
      Object dataToEncode, EncodingExecutionContext executionContext
  ) {
    // Encryption runs before serialization, so the written bytes carry the encrypted field values;
    // the key flag is not passed here because the serializer took it in configure.
    return serializer.serialize(
        executionContext.getTopic(),
        executionContext.getHeaders(),
        encoder.encode(dataToEncode, executionContext));
  }

  @Override
  public void configure(Map<String, ?> map) {
    // The serializer is configured before the field encoder is built, since the encoder takes its
    // registry client and strategy.
    this.serializer = new Serializer();
    serializer.configure(map, isKeyEncoder);
    encoder = new AVROFieldEncryptionEncoder<>(
        this.configurationPrefix,
        serializer.getSchemaRegistryClient(),
        serializer.getSubjectNameStrategy(isKeyEncoder)
    );
    encoder.configure(map);
  }

}
