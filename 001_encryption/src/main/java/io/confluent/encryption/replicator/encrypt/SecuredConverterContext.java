/*
 * Per-topic holder that serializes Connect data with an inner converter and passes the bytes
 * through an encoder. The encoder runs inside an execution context carrying the topic, headers,
 * original value, key flag and encryption stack. It only encrypts; the decoding direction throws.
 */
package io.confluent.encryption.replicator.encrypt;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.dynamic.AbstractContext;
import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.storage.Converter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecuredConverterContext extends AbstractContext {

  public static final Logger LOGGER = LoggerFactory.getLogger(SecuredConverterContext.class);

  private final Converter innerConverter;
  private final AbstractEncoder<byte[], byte[]> encoder;
  private final boolean isKeyConverter;

  public SecuredConverterContext(
      EncryptionStack stack,
      Map<String, ?> configuration,
      Converter innerConverter,
      AbstractEncoder<byte[], byte[]> encoder,
      boolean isKeyConverter
  ) {
    super(stack, configuration);
    Objects.requireNonNull(innerConverter);
    Objects.requireNonNull(encoder);
    this.innerConverter = innerConverter;
    this.encoder = encoder;
    this.isKeyConverter = isKeyConverter;
  }

  public byte[] fromConnectData(String topic, Headers headers, Schema schema, Object value) {

    // Existing encryption headers for this side are removed first, so the encoder writes its
    // headers onto a record that carries no older ones.
    HeadersUtils.clearEncryptionHeaders(headers, isKeyConverter);

    // A value that is already a byte array skips the inner converter and is encoded as given; for
    // example, byte[]{1,2} reaches the encoder unchanged.
    byte[] data = value instanceof byte[]
        ? (byte[])value
        : innerConverter.fromConnectData(
            topic,
            headers,
            schema,
            value
        );

    // The execution context receives the original value, not the serialized bytes, along with the
    // headers the encoder may add to.
    return EncodingExecutionContext.executeInContext(
        topic,
        headers,
        value,
        isKeyConverter,
        getStack(),
        executionContext -> encoder.encode(
            data,
            executionContext
        )
    );
  }

  public SchemaAndValue toConnectData(String topic, Headers headers, byte[] value) {
    throw new IllegalStateException("Converter used only for encryption.");
  }

}
