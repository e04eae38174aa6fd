/*
 * Serializes an object to JSON Schema bytes after a JSONFieldEncryptionEncoder has processed it. A
 * nested serializer subclass exposes the inherited registry client and subject name strategy.
 * configure passes these, with the configuration prefix, to the field encoder. configure must run
 * before encoding, because the field encoder is only created there.
 */
package io.confluent.encryption.replicator.encrypt.json.schema;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.json.Schema.JSONFieldEncryptionEncoder;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaSerializer;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

public class JSONSchemaSerializerEncoder extends AbstractEncoder<Object, byte[]> {

  /**
   * Subclassed to read inherited protected state from code outside the serializer hierarchy.
   */
  public static class Serializer extends KafkaJsonSchemaSerializer<Object> {
    @Override
    public String getSubjectName(String topic, boolean isKey, Object value, ParsedSchema schema) {
      // Behaves exactly like the inherited method; declaring it here makes it public on this type.
      return super.getSubjectName(topic, isKey, value, schema);
    }

    public SchemaRegistryClient getSchemaRegistryClient() {
      return schemaRegistry;
    }

    public SubjectNameStrategy getSubjectNameStrategy(boolean isKey) {
      // Chooses the key or value strategy field according to the flag.
      return isKey ? (SubjectNameStrategy) keySubjectNameStrategy
          : (SubjectNameStrategy) valueSubjectNameStrategy;
    }
  }

  private final Serializer serializer = new Serializer();
  private final boolean isKeyEncoder;

  /**
   * Null until configure, and rebuilt on each configure call.
   */
  private JSONFieldEncryptionEncoder<Object> encoder;

  public JSONSchemaSerializerEncoder(boolean isKeyEncoder) {
    this.isKeyEncoder = isKeyEncoder;
  }

  @Override
  protected byte[] processEncoding(Object dataToEncrypt, EncodingExecutionContext executionContext) {

    return serializer.serialize(
        executionContext.getTopic(),
        executionContext.getHeaders(),
        encoder.encode(dataToEncrypt, executionContext)
    );
  }

  @Override
  public void configure(Map<String, ?> map) {
    // Has to come before the field encoder is built, since that encoder reads the registry client
    // and the strategy from this serializer.
    serializer.configure(map, isKeyEncoder);

    this.encoder = new JSONFieldEncryptionEncoder<>(getConfigurationPrefix(),
        serializer.getSchemaRegistryClient(),
        serializer.getSubjectNameStrategy(isKeyEncoder));
    encoder.configure(map);
  }
}
