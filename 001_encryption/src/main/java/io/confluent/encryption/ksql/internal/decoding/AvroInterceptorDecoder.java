/*
 * Avro form of the interceptor decoder. Its inner decoder reads bytes with AvroInnerDeserializer
 * and hands the result to an AVROFieldDecryptionDecoder, built from that deserializer's registry
 * client and subject strategy. Its inner encoder writes the DeserializedObject back with
 * AvroSerializer. Both halves share one key-or-value flag given at construction.
 */
package io.confluent.encryption.ksql.internal.decoding;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.fields.avro.AVROFieldDecryptionDecoder;
import io.confluent.encryption.serializers.avro.internal.AvroInnerDeserializer;
import io.confluent.encryption.serializers.internal.InnerDeserializer;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import org.apache.kafka.common.serialization.Serializer;

public class AvroInterceptorDecoder extends AbstractInterceptorDecoder<Object> {

  public static class InnerEncoder extends AbstractInnerEncoder {

    public InnerEncoder(boolean isKeyEncoder) {
      super(isKeyEncoder);
    }

    @Override
    protected Serializer<DeserializedObject<Object>> getSerializer() {
      // AvroSerializer receives the whole DeserializedObject, so the original bytes and their
      // schema id travel with the decoded value.
      return new AvroSerializer<>();
    }
  }

  public static class InnerDecoder extends AbstractInnerDecoder {

    public InnerDecoder(boolean isKeyDecoder) {
      super(isKeyDecoder);
    }

    @Override
    protected InnerDeserializer<Object> getDeserializer() {
      return new AvroInnerDeserializer();
    }

    @Override
    protected AbstractDecoder<Object, Object> getFieldDecoder(boolean isKeyDecoder,
                                                              SchemaRegistryClient schemaRegistryClient, SubjectNameStrategy strategy) {
      return new AVROFieldDecryptionDecoder<>(schemaRegistryClient,strategy);
    }
  }

  public AvroInterceptorDecoder(boolean isKeyDecoder) {
    // The same flag goes to both halves, so the deserializer and serializer are configured for the
    // same side of the record.
    super(new InnerDecoder(isKeyDecoder), new InnerEncoder(isKeyDecoder));
  }
}
