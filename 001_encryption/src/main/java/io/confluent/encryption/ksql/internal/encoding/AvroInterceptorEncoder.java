/*
 * Avro form of the interceptor encoder. Incoming bytes are read with KafkaAvroDeserializer and
 * passed to an AVROFieldEncryptionEncoder built from the AvroInnerSerializer's registry client and
 * subject strategy. That serializer then writes the result. The same key-or-value flag configures
 * both halves.
 */
package io.confluent.encryption.ksql.internal.encoding;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.fields.avro.AVROFieldEncryptionEncoder;
import io.confluent.encryption.serializers.avro.internal.AvroInnerSerializer;
import io.confluent.encryption.serializers.internal.InnerSerializer;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.KafkaAvroDeserializer;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import org.apache.kafka.common.serialization.Deserializer;

public class AvroInterceptorEncoder extends AbstractInterceptorEncoder<Object> {

  public static class InnerDecoder extends AbstractInnerDecoder {

    public InnerDecoder(boolean isKeyDecoder) {
      super(isKeyDecoder);
    }

    @Override
    protected Deserializer<Object> getDeserializer() {
      // The standard Avro deserializer is configured in configure with the same map and key flag
      // as the serializer side.
      return new KafkaAvroDeserializer();
    }
  }

  public static class InnerEncoder extends AbstractInnerEncoder {

    public InnerEncoder(boolean isKeyEncoder) {
      super(isKeyEncoder);
    }

    @Override
    protected InnerSerializer<Object> getSerializer() {
      return new AvroInnerSerializer();
    }

    @Override
    protected AbstractEncoder<Object, Object> getEncoder(boolean isKeyEncoder,
        SchemaRegistryClient schemaRegistryClient,
        SubjectNameStrategy subjectNameStrategy) {
      // Receives the client and strategy of the serializer returned by getSerializer, which the
      // base class has already configured.
      return new AVROFieldEncryptionEncoder<>(schemaRegistryClient, subjectNameStrategy);
    }
  }


  public AvroInterceptorEncoder(boolean isKeyEncoder) {
    super(new InnerDecoder(isKeyEncoder), new InnerEncoder(isKeyEncoder));
  }
}
