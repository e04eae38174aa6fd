/*
 * Turns JSON Schema-encoded bytes into an object and passes that object to a field decryption
 * decoder. configure sets up the deserializer first. It then builds the field decoder from the
 * schema registry client and subject name strategy that the deserializer now holds, so both use
 * the same registry client and naming rule.
 */
package io.confluent.encryption.replicator.decrypt.json.schema;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.json.Schema.JSONFieldDecryptionDecoder;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.json.JsonSchemaAndValue;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaDeserializer;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

public class JSONSchemaDeserializerDecoder extends AbstractDecoder<byte[], Object> {
  private final boolean isKeyDecoder;

  /**
   * Subclass that exposes the deserializer's registry client and subject name strategies. Its two
   * overrides only delegate to super and are declared public.
   */
  public static class Deserializer extends KafkaJsonSchemaDeserializer<Object> {
    @Override
    public JsonSchemaAndValue deserializeWithSchemaAndVersion(
        String topic,
        boolean isKey,
        byte[] payload
    ) {
      return super.deserializeWithSchemaAndVersion(topic, isKey, payload);
    }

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
      return schemaRegistry;
    }

    public SubjectNameStrategy getSubjectNameStrategy(boolean isKey) {
      // The isKey flag picks the key or the value strategy field, and the value read from the
      // parent is cast to SubjectNameStrategy.
      return isKey
          ? (SubjectNameStrategy) keySubjectNameStrategy
          : (SubjectNameStrategy) valueSubjectNameStrategy;
    }
  }
  private final Deserializer deserializer = new Deserializer();
  private JSONFieldDecryptionDecoder<Object> fieldDecoder;

  public JSONSchemaDeserializerDecoder(boolean isKeyDecoder) {
    this.isKeyDecoder = isKeyDecoder;
  }

  @Override
  protected Object processDecoding(byte[] dataToDecode, EncodingExecutionContext executionContext) {
    // Deserializes using the topic and headers from the context, then decodes the resulting object
    // with that same context.
    return fieldDecoder.decode(
        deserializer.deserialize(executionContext.getTopic(), executionContext.getHeaders(), dataToDecode),
        executionContext
    );
  }

  @Override
  public void configure(Map<String, ?> map) {
    // This must come first because the next line reads the registry client and strategy from the
    // configured deserializer. The same isKeyDecoder flag decides which strategy it gets.
    deserializer.configure(map, isKeyDecoder);
    fieldDecoder = new JSONFieldDecryptionDecoder<>(deserializer.getSchemaRegistryClient(), deserializer.getSubjectNameStrategy(isKeyDecoder));
    fieldDecoder.configure(map);
  }
}
