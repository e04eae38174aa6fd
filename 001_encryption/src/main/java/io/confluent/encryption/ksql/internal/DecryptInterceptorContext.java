/*
 * Decodes consumed records whose key or value is a byte array, and passes any other key or value
 * through unchanged. Each byte array may first be split into embedded headers and payload. It is
 * then decrypted by a payload decoder inside an EncodingExecutionContext. Next it goes through an
 * Avro or JSON Schema decoder chosen from the SerializationTypesCache, when the cache maps it to
 * one of those types. The results and their new lengths are assembled into a fresh ConsumerRecord
 * by ConsumerRecordProvider. Serialization decoders are created lazily and cached per type,
 * separately for keys and values.
 */
package io.confluent.encryption.ksql.internal;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.dynamic.AbstractContext;
import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.payload.PayloadDecoder;
import io.confluent.encryption.ksql.SerializationType;
import io.confluent.encryption.ksql.SerializationTypesCache;
import io.confluent.encryption.ksql.internal.decoding.AvroInterceptorDecoder;
import io.confluent.encryption.ksql.internal.decoding.JsonSchemaInterceptorDecoder;
import io.confluent.encryption.serializers.internal.SerializationTypes;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;

public class DecryptInterceptorContext<K, V> extends AbstractContext {

  /**
   * Lets process() share header handling and context setup between the key path and the value
   * path.
   */
  private interface ValueProcessor {
    Object process(byte[] encoded, EncodingExecutionContext context);
  }

  /**
   * Per-type decoder caches. A type with no decoder gets no entry, because computeIfAbsent stores
   * nothing for a null result, so that lookup repeats on every record.
   */
  private final Map<SerializationType, AbstractDecoder<byte[], byte[]>> keyDecoders = new HashMap<>();
  private final Map<SerializationType, AbstractDecoder<byte[], byte[]>> valueDecoders = new HashMap<>();
  private final SerializationTypesCache serializationTypesCache;
  private final PayloadDecoder keyPayloadDecoder;
  private final PayloadDecoder valuePayloadDecoder;
  private final ConsumerRecordProvider<K, V> provider;

  public DecryptInterceptorContext(final EncryptionStack stack,
      final Map<String, ?> configs, final SerializationTypesCache serializationTypesCache) {
    super(stack, configs);
    this.serializationTypesCache = serializationTypesCache;
    // Key and value payload decoders are built from the same configs but with different
    // constructor arguments.
    this.keyPayloadDecoder = new PayloadDecoder("key");
    this.keyPayloadDecoder.configure(configs);
    this.valuePayloadDecoder = new PayloadDecoder(null);
    this.valuePayloadDecoder.configure(configs);
    this.provider = new ConsumerRecordProvider<>();
  }

  public ConsumerRecord<K, V> onConsume(final ConsumerRecord<K, V> record) {
    K key = record.key();
    int serializedKeySize = record.serializedKeySize();
    if (key instanceof byte[]) {
      key = process((byte[]) key, record, this::processKey, true);
      // The size is taken from the decoded array. For example, a 120-byte encrypted key that
      // decodes to 80 bytes is recorded as 80.
      serializedKeySize = ((byte[]) key).length;
    }
    V value = record.value();
    int serializedValueSize = record.serializedValueSize();
    if (value instanceof byte[]) {
      value = process((byte[]) value, record, this::processValue, false);
      serializedValueSize = ((byte[]) value).length;
    }

    // A key or value that is not a byte array keeps its original object and serialized size.
    return provider.getRecord(record, serializedKeySize, key, serializedValueSize, value);
  }

  private <T> T process(final byte[] encoded, final ConsumerRecord<K, V> record,
      final ValueProcessor processor, final boolean isKey) {
    Headers headers;
    byte[] data;
    // If the bytes carry embedded headers, they are parsed into a fresh RecordHeaders and only the
    // remaining payload is decoded. Otherwise the record's own headers and the full array are
    // used.
    if (HeadersUtils.containsHeader(encoded)) {
      headers = new RecordHeaders();
      data = HeadersUtils.fromBytes(
          encoded, headers);
    } else {
      headers = record.headers();
      data = encoded;
    }

    // The cast is unchecked. The caller then treats the result as a byte array to read its length.
    return (T) EncodingExecutionContext.executeInContext(
        record.topic(),
        headers,
        data,
        isKey,
        getStack(), (context) -> processor.process(data, context));
  }

  /**
   * The serialization type is detected from the decrypted bytes, not from the encrypted input.
   */
  private Object processValue(final byte[] data, final EncodingExecutionContext executionContext) {
    // decrypt the payload
    final byte[] decrypted = this.valuePayloadDecoder.decode(data, executionContext);

    // get the serialization-specific decoder
    AbstractDecoder<byte[], byte[]> decoder = getValueDecoder(decrypted);

    // When no serialization-specific decoder exists, the decrypted payload is returned as is.
    return decoder == null ? decrypted : decoder.decode(decrypted, executionContext);
  }

  private Object processKey(final byte[] data, final EncodingExecutionContext executionContext) {
    // decrypt the payload
    final byte[] decrypted = this.keyPayloadDecoder.decode(data, executionContext);

    // get the serialization-specific decoder
    AbstractDecoder<byte[], byte[]> decoder = getKeyDecoder(decrypted);

    return decoder == null ? decrypted : decoder.decode(decrypted, executionContext);
  }

  /**
   * Synchronized because the HashMap caches are shared by every call on this context.
   */
  private synchronized AbstractDecoder<byte[], byte[]> getKeyDecoder(final byte[] data) {
    SerializationType serializationType = serializationTypesCache.getSerializationType(data);
    return this.keyDecoders.computeIfAbsent(serializationType, (k) -> {
          AbstractDecoder<byte[], byte[]> decoder = getDecoder(serializationType, true);
          if (decoder == null) {
            return null;
          }
          // Each decoder is configured once with the context configuration before it is cached.
          decoder.configure(getConfiguration());
          return decoder;
        }
    );
  }

  private synchronized AbstractDecoder<byte[], byte[]> getValueDecoder(final byte[] data) {
    SerializationType serializationType = serializationTypesCache.getSerializationType(data);
    return this.valueDecoders.computeIfAbsent(serializationType, (k) -> {
          AbstractDecoder<byte[], byte[]> decoder = getDecoder(serializationType, false);
          if (decoder == null) {
            return null;
          }
          decoder.configure(getConfiguration());
          return decoder;
        }
    );
  }

  /**
   * Only AVRO and JSON_SCHEMA map to a decoder, and the JSON Schema decoder also receives the
   * schema held by the type. Every other type yields null.
   */
  private static AbstractDecoder<byte[], byte[]> getDecoder(
      final SerializationType serializationType,
      final boolean isKey
  ) {
    if (serializationType.getType() == SerializationTypes.AVRO) {
      return new AvroInterceptorDecoder(isKey);
    } else if (serializationType.getType() == SerializationTypes.JSON_SCHEMA) {
      return new JsonSchemaInterceptorDecoder(isKey, serializationType.getSchema());
    }
    return null;
  }
}
