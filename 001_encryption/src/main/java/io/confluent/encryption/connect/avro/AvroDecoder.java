/*
 * Turns Avro bytes from Kafka back into a container with its schema version, decrypting fields on
 * the way. configure first builds and configures a Deserializer, then reuses its registry client
 * and subject strategy for an AVROFieldDecryptionDecoder, so both use the same registry
 * connection. processDecoding deserializes with the topic from the execution context and the
 * stored key flag, then passes the result through the field decoder.
 */
package io.confluent.encryption.connect.avro;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.avro.AVROFieldDecryptionDecoder;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.GenericContainerWithVersion;
import io.confluent.kafka.serializers.KafkaAvroDeserializer;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

public class AvroDecoder extends AbstractDecoder<byte[], GenericContainerWithVersion> {

  private Deserializer deserializer;
  private AVROFieldDecryptionDecoder<Object> decoder;
  private final boolean isKeyDecoder;

  /**
   * Re-exposes the protected deserialize-with-version call, the subject lookup, and the registry
   * and strategy fields of KafkaAvroDeserializer so the field decoder can be wired to them.
   */
  public static class Deserializer extends KafkaAvroDeserializer {

    public Deserializer() {
      super();
    }

    @Override
    public GenericContainerWithVersion deserializeWithSchemaAndVersion(
        String topic, boolean isKey, byte[] payload
    ) {
      return super.deserializeWithSchemaAndVersion(topic, isKey, payload);
    }

    @Override
    public String getSubjectName(String topic, boolean isKey, Object value, ParsedSchema schema) {
      return super.getSubjectName(topic, isKey, value, schema);
    }

    public SchemaRegistryClient getSchemaRegistryClient() {
      return this.schemaRegistry;
    }

    /**
     * Picks the key strategy when isKey is true and the value strategy otherwise; read it only
     * after configure has run.
     */
    public SubjectNameStrategy getSubjectNameStrategy(boolean isKey) {
      return isKey ? (SubjectNameStrategy) keySubjectNameStrategy
          : (SubjectNameStrategy) valueSubjectNameStrategy;
    }
  }

  public AvroDecoder(boolean isKeyDecoder) {
    this.isKeyDecoder = isKeyDecoder;
  }

  @Override
  public void configure(Map<String, ?> map) {
    // Order matters: the field decoder is built from the deserializer's registry client and
    // strategy, so the deserializer must be configured first.
    this.deserializer = new Deserializer();
    deserializer.configure(map, isKeyDecoder);
    decoder = new AVROFieldDecryptionDecoder<>(deserializer.getSchemaRegistryClient(),
        deserializer.getSubjectNameStrategy(isKeyDecoder));
    decoder.configure(map);
  }

  @Override
  protected GenericContainerWithVersion processDecoding(
      byte[] dataToDecode, EncodingExecutionContext executionContext
  ) {
    // The cast relies on the field decoder returning the same kind of object it was given, a
    // GenericContainerWithVersion.
    return (GenericContainerWithVersion) decoder.decode(
        deserializer.deserializeWithSchemaAndVersion(
            executionContext.getTopic(), isKeyDecoder, dataToDecode
        ),
        executionContext
    );
  }
}
