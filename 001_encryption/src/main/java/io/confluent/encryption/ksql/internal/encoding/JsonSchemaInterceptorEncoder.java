/*
 * JSON Schema form of the interceptor encoder. Incoming bytes are read with
 * KafkaJsonSchemaDeserializer, passed through a JSONFieldEncryptionEncoder, then written by a
 * JSONSerializer. When a ParsedSchema is given, that serializer writes the registry wire format
 * itself, with the schema id supplied at construction. With a null schema, it falls back to the
 * inherited JSONInnerSerializer behavior. Schema and id go from the outer constructor to
 * InnerEncoder and from there to each new serializer.
 */
package io.confluent.encryption.ksql.internal.encoding;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.fields.json.Schema.JSONFieldEncryptionEncoder;
import io.confluent.encryption.serializers.internal.InnerSerializer;
import io.confluent.encryption.serializers.json.internal.JSONInnerSerializer;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.json.JsonSchema;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaDeserializer;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.Deserializer;

public class JsonSchemaInterceptorEncoder extends AbstractInterceptorEncoder<Object> {

  public static class InnerDecoder extends AbstractInnerDecoder {

    public InnerDecoder(boolean isKeyDecoder) {
      super(isKeyDecoder);
    }

    @Override
    protected Deserializer<Object> getDeserializer() {
      return new KafkaJsonSchemaDeserializer();
    }
  }

  public static class InnerEncoder extends AbstractInnerEncoder {

    public static class JSONSerializer extends JSONInnerSerializer {

      private final ParsedSchema parsedSchema;
      /**
       * When parsedSchema is set, this id is written as-is into every message, with no registry
       * lookup in this class.
       */
      private final int schemaId;
      private final boolean isKey;

      public JSONSerializer(ParsedSchema parsedSchema, int schemaId,boolean isKey) {
        this.parsedSchema = parsedSchema;
        this.schemaId = schemaId;
        this.isKey = isKey;
      }

      @Override
      public byte[] serialize(String topic, Object record) {

        if (parsedSchema != null) {
          // The subject comes from the inherited strategy lookup. The overridden serializeImpl
          // below ignores it whenever parsedSchema is set, which is always the case on this
          // branch.
          String subject = getSubjectName(topic, isKey, record, parsedSchema);

          return serializeImpl(
              subject, record, (JsonSchema) parsedSchema);
        }

        return super.serialize(topic, record);
      }

      @Override
      public byte[] serialize(String topic, Headers headers, Object data) {

        if (parsedSchema != null) {
          // Headers are not used on this branch, so the bytes match the two-argument serialize for
          // the same topic and data.
          String subject = getSubjectName(topic, isKey, data, parsedSchema);
          return serializeImpl(
              subject, data, (JsonSchema) parsedSchema);
        }

        return super.serialize(topic, headers, data);
      }

      @Override
      protected byte[] serializeImpl(String subject, Object object, JsonSchema schema) throws SerializationException {

        // With a known schema, the configured schema id is written directly instead of being looked up
        if (parsedSchema != null) {
          try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The zero magic byte comes first, then the id as four big-endian bytes ahead of the
            // Jackson bytes; id 42 becomes 00 00 00 2A.
            out.write(0);
            out.write(ByteBuffer.allocate(4).putInt(schemaId).array());

            byte[] bytes = objectMapper.writeValueAsBytes(object);
            out.write(bytes);
            byte[] serialized = out.toByteArray();
            out.close();
            return serialized;
          } catch (RuntimeException | IOException e) {
            throw new SerializationException("Error serializing JSON message", e);
          }
        }

        return super.serializeImpl(subject, object, schema);
      }
    }

    private final ParsedSchema parsedSchema;
    private final int schemaId;

    public InnerEncoder(boolean isKeyEncoder, ParsedSchema parsedSchema, int schemaId) {
      super(isKeyEncoder);
      this.parsedSchema = parsedSchema;
      this.schemaId = schemaId;
    }

    @Override
    protected InnerSerializer<Object> getSerializer() {
      // Each configure call creates a fresh serializer that carries this encoder's schema, id and
      // key flag.
      return new JSONSerializer(parsedSchema, schemaId, isKeyEncoder());
    }

    @Override
    protected AbstractEncoder<Object, Object> getEncoder(boolean isKeyEncoder,
        SchemaRegistryClient schemaRegistryClient,
        SubjectNameStrategy subjectNameStrategy) {
      // Unlike the Avro variant, this field encoder also receives the ParsedSchema and this
      // encoder's configuration prefix.
      return new JSONFieldEncryptionEncoder<>(parsedSchema, getConfigurationPrefix(),
          schemaRegistryClient, subjectNameStrategy);
    }
  }

  public JsonSchemaInterceptorEncoder(boolean isKeyEncoder, ParsedSchema parsedSchema,
      int schemaId) {
    super(new InnerDecoder(isKeyEncoder), new InnerEncoder(isKeyEncoder, parsedSchema, schemaId));
  }
}
