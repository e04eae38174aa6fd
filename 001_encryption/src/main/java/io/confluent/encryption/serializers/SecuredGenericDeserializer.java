/*
 * Decrypts Kafka record bytes and hands the clear bytes to an inner deserializer that a subclass
 * chooses. Configuration builds a decoder and the inner deserializer through suppliers given to a
 * TLSDeserializerContext, which also holds the encryption stack. Each deserialize call runs the
 * decoder inside an EncodingExecutionContext that carries the topic, headers, data, key flag and
 * that stack. Headers may arrive as Kafka record headers or packed in front of the payload; packed
 * headers are unpacked into fresh RecordHeaders before decoding.
 */
package io.confluent.encryption.serializers;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.configuration.SelfConfiguredSerDe;
import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.payload.PayloadDecoder;
import io.confluent.encryption.serializers.internal.TLSDeserializerContext;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Deserializer;

public abstract class SecuredGenericDeserializer<T> extends SelfConfiguredSerDe
    implements Deserializer<T> {

  private final TLSDeserializerContext<T> tlsDeserializerContext = new TLSDeserializerContext<>();

  private boolean isKeyDeserializer;

  /**
   * Returns this so the call can be chained after construction.
   */
  public SecuredGenericDeserializer<T> setEncryptionStack(final EncryptionStack stack) {
    tlsDeserializerContext.setEncryptionStack(stack);
    return this;
  }

  public EncryptionStack getEncryptionStack() {
    return tlsDeserializerContext.getEncryptionStack();
  }

  @Override
  public void configure(final Map<String, ?> configs, final boolean isKey) {
    // Chooses the configuration prefix from the Kafka key/value role, e.g. isKey true gives
    // key.deserializer.
    this.configure(
        configs,
        isKey,
        isKey ? "key.deserializer" : "value.deserializer"
    );
  }

  @Override
  protected void doConfiguration(final Map<String, ?> configs,
                                 final boolean isKey,
                                 final String cipherConfigurationPrefix,
                                 final String encryptionConfigurationPrefix) {
    tlsDeserializerContext.configure(
        configs,
        encryptionConfigurationPrefix,
        () -> {
          // The decoder and the inner deserializer both receive the whole configs map; the prefix
          // is passed separately to their factories.
          final AbstractDecoder<byte[], byte[]> decoder = getDecoder(cipherConfigurationPrefix, isKey);
          decoder.configure(configs);
          return decoder;
        },
        () -> {
          final Deserializer<T> deserializer = getInnerDeserializer(encryptionConfigurationPrefix);
          deserializer.configure(configs, isKey);
          return deserializer;
        }
    );
    // Recorded after the context is configured; every deserialize call passes it to the execution
    // context.
    isKeyDeserializer = isKey;
  }

  @Override
  public T deserialize(final String topic, final Headers headers, final byte[] data) {
    // try to unpack the headers first
    if (HeadersUtils.containsHeader(data)) {
      final Headers headersToUse = new RecordHeaders();
      byte[] buffer = HeadersUtils.fromBytes(data, headersToUse);

      return tlsDeserializerContext.getInnerDeserializer().deserialize(
          topic,
          headersToUse,
          EncodingExecutionContext.<byte[]>executeInContext(topic,
              headersToUse,
              buffer,
              isKeyDeserializer,
              tlsDeserializerContext.getEncryptionStack(),
              executionContext -> tlsDeserializerContext.getDecoder().decode(buffer,executionContext)
          )
      );
    }
    return tlsDeserializerContext.getInnerDeserializer().deserialize(
        topic,
        headers,
        EncodingExecutionContext.<byte[]>executeInContext(topic,
            headers,
            data,
            isKeyDeserializer,
            tlsDeserializerContext.getEncryptionStack(),
            executionContext -> tlsDeserializerContext.getDecoder().decode(data, executionContext)
        )
    );
  }

  /**
   * Used when Kafka supplies no headers. It always passes the bytes through HeadersUtils.fromBytes
   * first, which mirrors the serializer's headerless serialize that prepends a header block.
   */
  public T deserialize(final String topic, final byte[] bytes) {
    // try to unpack the headers first
    final Headers headers = new RecordHeaders();
    byte[] buffer = HeadersUtils.fromBytes(bytes, headers);

    return tlsDeserializerContext.getInnerDeserializer().deserialize(
        topic,
        headers,
        EncodingExecutionContext.<byte[]>executeInContext(topic,
            headers,
            buffer,
            isKeyDeserializer,
            tlsDeserializerContext.getEncryptionStack(),
            executionContext ->  tlsDeserializerContext.getDecoder().decode(buffer, executionContext)
        )
    );
  }

  protected abstract Deserializer<T> getInnerDeserializer(final String configurationPrefix);

  /**
   * Subclasses can override this to supply another decoder; the default ignores the key flag.
   */
  protected AbstractDecoder<byte[], byte[]> getDecoder(final String configurationPrefix,
                                                       boolean isKeyDecoder) {
    return new PayloadDecoder(configurationPrefix);
  }
}
