/*
 * Holds, for one topic's encryption stack and configuration, an inner Connect converter and a byte
 * decoder. It runs the decoder inside an EncodingExecutionContext that carries the topic, headers,
 * original value and key flag. Toward Connect, toConnectData decodes the raw bytes first and then
 * lets the inner converter build the schema and value. In fromConnectData, the inner converter
 * first turns the value into bytes unless it already is bytes, and the decoder then runs over
 * those bytes.
 */
package io.confluent.encryption.replicator.decrypt;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.dynamic.AbstractContext;
import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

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
  private final AbstractDecoder<byte[], byte[]> decoder;
  private final boolean isKeyConverter;

  public SecuredConverterContext(
      final EncryptionStack stack,
      final Map<String, ?> configuration,
      final Converter innerConverter,
      final AbstractDecoder<byte[], byte[]> decoder,
      final boolean isKeyConverter
  ) {
    super(stack, configuration);

    // Both collaborators are required, and a missing one fails construction.
    Objects.requireNonNull(innerConverter);
    Objects.requireNonNull(decoder);

    this.innerConverter = innerConverter;
    this.decoder = decoder;
    this.isKeyConverter = isKeyConverter;
  }

  public byte[] fromConnectData(
      final String topic,
      final Headers headers,
      final Schema schema,
      final Object value
  ) {
    // Byte array values are decoded as they are; anything else goes through
    // the inner converter first.
    final byte[] dataToDecode = value instanceof byte[]
        ? (byte[]) value
        : innerConverter.fromConnectData(topic, headers, schema, value);

    // The execution context receives the original value, not the converted bytes; the decoder
    // alone works on dataToDecode.
    return EncodingExecutionContext.executeInContext(
        topic,
        headers,
        value,
        isKeyConverter,
        getStack(),
        (executionContext) ->
            decoder.decode(dataToDecode, executionContext)
    );
  }

  public SchemaAndValue toConnectData(
      final String topic,
      final Headers headers,
      final byte[] value
  ) {

    // A missing header set is only logged: decoding still runs, and the inner converter also
    // receives null headers.
    if (headers == null) {
      LOGGER.warn("No headers received.");
    }

    final byte[] decodedValue = EncodingExecutionContext.executeInContext(
        topic,
        headers,
        value,
        isKeyConverter,
        getStack(),
        (executionContext) -> decoder.decode(value, executionContext)
    );

    // The inner converter sees the decoded bytes, together with the same headers passed in.
    return innerConverter.toConnectData(topic, headers, decodedValue);
  }

}
