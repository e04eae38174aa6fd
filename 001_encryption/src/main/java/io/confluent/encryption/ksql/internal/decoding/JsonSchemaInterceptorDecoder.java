/*
 * JSON Schema form of the interceptor decoder. Its inner decoder reads bytes with
 * JSONInnerDeserializer and passes the result to a JSONFieldDecryptionDecoder, which also receives
 * the ParsedSchema given at construction. Its inner encoder writes the DeserializedObject back
 * with this package's JsonSerializer, which reuses the schema id from the original bytes. Both
 * halves share one key-or-value flag.
 */
package io.confluent.encryption.ksql.internal.decoding;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.fields.json.Schema.JSONFieldDecryptionDecoder;
import io.confluent.encryption.serializers.internal.InnerDeserializer;
import io.confluent.encryption.serializers.json.internal.JSONInnerDeserializer;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import org.apache.kafka.common.serialization.Serializer;

public class JsonSchemaInterceptorDecoder extends AbstractInterceptorDecoder<Object> {

  public static class InnerDecoder extends AbstractInnerDecoder {

    /**
     * Held only to hand to the field decoder, which is created during configure, not at
     * construction.
     */
    private final ParsedSchema parsedSchema;

    public InnerDecoder(boolean isKeyDecoder, ParsedSchema parsedSchema) {
      super(isKeyDecoder);
      this.parsedSchema = parsedSchema;
    }

    @Override
    protected InnerDeserializer<Object> getDeserializer() {
      return new JSONInnerDeserializer();
    }

    @Override
    protected AbstractDecoder<Object, Object> getFieldDecoder(boolean isKeyDecoder,
        SchemaRegistryClient schemaRegistryClient, SubjectNameStrategy strategy) {
      return new JSONFieldDecryptionDecoder<>(schemaRegistryClient, strategy, parsedSchema);
    }
  }

  public static class InnerEncoder extends AbstractInnerEncoder {


    public InnerEncoder(boolean isKeyEncoder) {
      super(isKeyEncoder);
    }

    @Override
    protected Serializer<DeserializedObject<Object>> getSerializer() {
      return new JsonSerializer<>();
    }
  }

  public JsonSchemaInterceptorDecoder(boolean isKeyDecoder, ParsedSchema parsedSchema) {
    super(new InnerDecoder(isKeyDecoder, parsedSchema),new InnerEncoder(isKeyDecoder));
  }
}
