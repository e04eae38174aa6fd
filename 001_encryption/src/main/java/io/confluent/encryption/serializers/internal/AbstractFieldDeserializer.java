/*
 * Wraps a schema-aware inner Kafka deserializer with a decoding step that runs inside an encoding
 * execution context. configure must run first: it configures the inner deserializer, then asks the
 * supplied factory for a decoder built from that configured instance, configures the decoder with
 * the same map, and records whether keys are handled. Each deserialize call lets the inner
 * deserializer turn bytes into an object, passes that object and the context to the decoder, and
 * returns the decoder's result cast to T.
 */
package io.confluent.encryption.serializers.internal;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.Deserializer;

public abstract class AbstractFieldDeserializer<T, D extends InnerDeserializer> implements Deserializer<T> {

  private final D innerDeserializer;
  private final EncryptionStack stack;
  private final DecoderSupplier<D> decoderSupplier;
  private AbstractDecoder<Object, Object> decoder;
  private boolean isKeyDeserializer;

  protected AbstractFieldDeserializer(
      EncryptionStack stack,
      D innerDeserializer,
      DecoderSupplier<D> decoderSupplier
  ) {
    this.stack = stack;
    this.innerDeserializer = innerDeserializer;
    this.decoderSupplier = decoderSupplier;
  }

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    this.innerDeserializer.configure(configs, isKey);
    // The supplier gets the inner deserializer after its configure call, so the decoder can use
    // the registry settings the inner deserializer has just read.
    this.decoder = decoderSupplier.get(isKey, this.innerDeserializer);
    this.decoder.configure(configs);
    this.isKeyDeserializer = isKey;
  }

  @Override
  public T deserialize(String topic, Headers headers, byte[] bytes) {
    // The context receives the raw bytes, headers and key flag; the cast to T is unchecked.
    // configure must have run, or decoder is still null.
    return (T) EncodingExecutionContext.executeInContext(
        topic, headers, bytes, this.isKeyDeserializer, this.stack,
        (executionContext) ->
            decoder.decode(innerDeserializer.deserialize(topic, headers, bytes), executionContext)
    );
  }

  @Override
  public T deserialize(String topic, byte[] bytes) {
    // This path passes null headers to both the context and the inner deserializer.
    return deserialize(topic, null, bytes);
  }

  @Override
  public void close() {
    this.innerDeserializer.close();
  }

  /**
   * Factory given the key flag and the configured inner deserializer, so a subclass can build
   * different decoders for keys and values.
   */
  public interface DecoderSupplier<D extends InnerDeserializer> {
    AbstractDecoder<Object, Object> get(boolean isKey, D deserializer);
  }
}
