/*
 * Wraps a schema-aware inner Kafka serializer with an encoding step applied before bytes are
 * written, mirroring the field deserializer in reverse order. configure must run first: it
 * configures the inner serializer, builds the encoder from the supplier using that configured
 * instance, configures the encoder with the same map and records the key flag. On serialize the
 * encoder transforms the record object inside an execution context, and the inner serializer then
 * turns the transformed object into bytes.
 */
package io.confluent.encryption.serializers.internal;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.Serializer;

public class AbstractFieldSerializer<T, S extends InnerSerializer> implements Serializer<T> {

  private final S innerSerializer;
  private final EncryptionStack stack;
  private final EncoderSupplier<S> supplier;
  private AbstractEncoder<Object, Object> encoder;
  private boolean isKeySerializer;

  public AbstractFieldSerializer(
      EncryptionStack stack,
      S innerSerializer,
      EncoderSupplier<S> supplier
  ) {
    this.supplier = supplier;
    this.stack = stack;
    this.innerSerializer = innerSerializer;
  }

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    this.innerSerializer.configure(configs, isKey);
    this.encoder = supplier.get(isKey, this.innerSerializer);
    this.encoder.configure(configs);
    this.isKeySerializer = isKey;
  }

  public byte[] serialize(String topic, T data) {
    // Passes null headers, so the context and inner serializer see none.
    return serialize(topic, null, data);
  }

  @Override
  public byte[] serialize(String topic, Headers headers, T data) {
    // Encoding runs first; the inner serializer receives the encoder's output, not the original
    // data.
    return this.innerSerializer.serialize(topic, headers,
        EncodingExecutionContext.executeInContext(topic, headers, data,
            this.isKeySerializer, this.stack,
            (executionContext) -> encoder.encode(data, executionContext)
        )
    );
  }

  @Override
  public void close() {
    this.innerSerializer.close();
  }

  /**
   * Factory given the key flag and the configured inner serializer, used once per configure call.
   */
  public interface EncoderSupplier<S extends InnerSerializer> {
    AbstractEncoder<Object, Object> get(boolean isKey, S serializer);
  }

}
