/*
 * Serializes a value with an inner serializer that a subclass provides, then encrypts the
 * resulting bytes with an encoder; both are built through suppliers in a TLSSerializerContext that
 * also holds the encryption stack. The headered serialize runs the encoder inside a new
 * EncodingExecutionContext. The headerless serialize collects headers in a fresh RecordHeaders and
 * prepends them to the output, which the deserializer's headerless path unpacks. A third entry
 * point serializes inside an execution context the caller already has.
 */
package io.confluent.encryption.serializers;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.configuration.SelfConfiguredSerDe;
import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.payload.PayloadEncoder;
import io.confluent.encryption.serializers.internal.TLSSerializerContext;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Generic serializer for secured serialization. It supports headers that
 * allows for the duplex/chaining of the serializer, so even if it is embedded
 * within another serializer the outer serializer will play nice.
 *
 */
@SuppressWarnings("checkstyle:AbstractClassName")
public abstract class SecuredGenericSerializer<S> extends SelfConfiguredSerDe
    implements Serializer<S> {

  private final TLSSerializerContext<S> tlsSerializerContext = new TLSSerializerContext<>();

  private boolean isKeySerializer;

  public SecuredGenericSerializer<S> setEncryptionStack(final EncryptionStack stack) {
    tlsSerializerContext.setEncryptionStack(stack);
    return this;
  }

  public EncryptionStack getEncryptionStack() {
    return tlsSerializerContext.getEncryptionStack();
  }

  @Override
  public void configure(final Map<String, ?> configs, final boolean isKey) {
    // The Kafka key/value role picks the prefix, e.g. isKey false gives value.serializer.
    this.configure(configs, isKey, isKey ? "key.serializer" : "value.serializer");
  }

  @Override
  protected void doConfiguration(final Map<String, ?> conf,
                                 final boolean isKey,
                                 final String cipherCfgPrefix,
                                 final String encryptionCfgPrefix) {
    tlsSerializerContext.configure(
          conf,
          encryptionCfgPrefix,
          () -> {
            final AbstractEncoder<byte[], byte[]> encoder = getEncoder(cipherCfgPrefix, isKey);
            encoder.configure(conf);
            return encoder;
          },
          () -> {
            final Serializer<S> serializer = getInnerSerializer(encryptionCfgPrefix);
            serializer.configure(conf, isKey);
            return serializer;
          }
    );
    // Kept so each serialize call can tell the header utilities and the context whether it handles
    // a key or a value.
    isKeySerializer = isKey;
  }

  @Override
  public byte[] serialize(final String topic, final S data) {
    final Headers headers = new RecordHeaders();
    byte[] serialized = serialize(topic, headers, data);
    // Headers set during serialization and encoding have no record to travel on here, so they are
    // carried inside the returned bytes.
    return HeadersUtils.prepend(headers, serialized);
  }

  @Override
  public byte[] serialize(final String topic, final Headers headers, final S data) {
    // Encryption headers for this side are cleared before anything writes to them. Without this,
    // leftover entries would be seen again; for example, the IV provider would reuse an IV already
    // in the headers instead of drawing a new one.
    HeadersUtils.clearEncryptionHeaders(headers, isKeySerializer);
    byte[] clearData = tlsSerializerContext.getInnerSerializer().serialize(topic,headers,data);
    // The execution context receives the original object, while the encoder encrypts the inner
    // serializer's bytes.
    return EncodingExecutionContext.executeInContext(topic,
        headers,
        data,
        isKeySerializer,
        tlsSerializerContext.getEncryptionStack(),
        executionContext -> tlsSerializerContext.getEncoder().encode(clearData, executionContext)
    );
  }

  /**
   * Same steps as the headered serialize, but the topic, headers and key flag come from the given
   * context, and no new context is opened.
   */
  public byte[] serialize(final S data, final EncodingExecutionContext executionContext) {
    HeadersUtils.clearEncryptionHeaders(executionContext.getHeaders(),
        executionContext.isForKey()
    );
    byte[] clearData = tlsSerializerContext.getInnerSerializer().serialize(
        executionContext.getTopic(),
        executionContext.getHeaders(),
        data
    );
    return tlsSerializerContext.getEncoder().encode(clearData, executionContext);
  }

  protected abstract Serializer<S> getInnerSerializer(final String configurationPrefix);

  protected AbstractEncoder<byte[], byte[]> getEncoder(final String configurationPrefix,
                                                       boolean isKeyEncoder) {
    return new PayloadEncoder(configurationPrefix);
  }
}
