/*
 * Encrypts producer-side key and value byte arrays. Encryption-related headers are cleared from
 * the outgoing headers first. The serialization type is then detected from the raw bytes, and an
 * Avro or JSON Schema encoder is applied when one exists. Finally, the payload encoder runs inside
 * an EncodingExecutionContext for the topic and headers. Encoders are created lazily and cached
 * per serialization type in separate key and value maps, guarded by the object's lock.
 */
package io.confluent.encryption.ksql.internal;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.dynamic.AbstractContext;
import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.payload.PayloadEncoder;
import io.confluent.encryption.ksql.SerializationType;
import io.confluent.encryption.ksql.SerializationTypesCache;
import io.confluent.encryption.ksql.internal.encoding.AvroInterceptorEncoder;
import io.confluent.encryption.ksql.internal.encoding.JsonSchemaInterceptorEncoder;
import io.confluent.encryption.serializers.internal.SerializationTypes;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.header.Headers;

public class EncryptInterceptorContext<K, V> extends AbstractContext {

  /**
   * A type whose getEncoder result is null is never stored, so its lookup repeats each time.
   */
  private final Map<SerializationType, AbstractEncoder<byte[], byte[]>> keyEncoder = new HashMap<>();
  private final Map<SerializationType, AbstractEncoder<byte[], byte[]>> valueEncoder = new HashMap<>();
  private final SerializationTypesCache serializationTypesCache;
  private final PayloadEncoder keyPayloadEncoder;
  private final PayloadEncoder valuePayloadEncoder;

  public EncryptInterceptorContext(
      final EncryptionStack stack,
      final Map<String, ?> configs,
      final SerializationTypesCache serializationTypesCache
  ) {
    super(stack, configs);
    this.serializationTypesCache = serializationTypesCache;
    // The key payload encoder receives "key", while the value one uses the no-argument
    // constructor. Both are configured from the same configs.
    this.keyPayloadEncoder = new PayloadEncoder("key");
    this.keyPayloadEncoder.configure(configs);
    this.valuePayloadEncoder = new PayloadEncoder();
    this.valuePayloadEncoder.configure(configs);
  }

  public K handleKey(final String topic, final Headers headers, final byte[] key) {
    // First - remove any headers that might have been added that deal with encryption
    HeadersUtils.clearEncryptionHeaders(headers, true);
    // The serialization type is detected from the plain key before any encoding. The encrypted
    // result is returned through an unchecked cast to K.
    return (K) EncodingExecutionContext.executeInContext(
        topic,
        headers,
        key,
        true,
        getStack(),
        context -> {
          // get the correct encoder for the given key
          final AbstractEncoder<byte[], byte[]> encoder = getKeyEncoder(
              serializationTypesCache.getSerializationType(key));

          // encode the key
          final byte[] encoded = encoder == null ? key : encoder.encode(key, context);

          // encrypt the payload
          return keyPayloadEncoder.encode(encoded, context);
        });
  }

  /**
   * Same steps as handleKey, but with the value flag (false) for both header clearing and the
   * execution context.
   */
  public V handleValue(final String topic, final Headers headers, final byte[] value) {
    // First - remove any headers that might have been added that deal with encryption
    HeadersUtils.clearEncryptionHeaders(headers, false);
    // The result of the value payload encoder is returned through an unchecked cast to V.
    return (V) EncodingExecutionContext.executeInContext(
        topic,
        headers,
        value,
        false,
        getStack(),
        context -> {
          // get the correct encoder for the given value
          final AbstractEncoder<byte[], byte[]> encoder = getValueEncoder(
              serializationTypesCache.getSerializationType(value));

          // encode the value
          final byte[] encoded = encoder == null ? value : encoder.encode(value, context);

          // encrypt the payload
          return valuePayloadEncoder.encode(encoded, context);
        }
    );
  }

  /**
   * Synchronized so that concurrent callers do not modify the shared HashMap at the same time.
   */
  private synchronized AbstractEncoder<byte[], byte[]> getValueEncoder(
      final SerializationType type) {
    return this.valueEncoder.computeIfAbsent(
        type, (k) -> {
          AbstractEncoder<byte[], byte[]> encoder = getEncoder(type, false);
          if (encoder == null) {
            return null;
          }
          Objects.requireNonNull(encoder).configure(getConfiguration());
          return encoder;
        }
    );
  }

  private synchronized AbstractEncoder<byte[], byte[]> getKeyEncoder(
      final SerializationType type) {
    return this.keyEncoder.computeIfAbsent(
        type, (k) -> {
          AbstractEncoder<byte[], byte[]> encoder = getEncoder(type, true);
          if (encoder == null) {
            return null;
          }
          // Configured once with the context configuration before caching, so every later call
          // reuses the same configured instance.
          encoder.configure(getConfiguration());
          return encoder;
        }
    );
  }

  /**
   * Only AVRO and JSON_SCHEMA produce an encoder, and the JSON Schema encoder also gets the schema
   * and schema id. For any other type the caller passes the bytes to the payload encoder
   * unchanged.
   */
  public static AbstractEncoder<byte[], byte[]> getEncoder(
      final SerializationType serializationType,
      final boolean isKey
  ) {
    if (serializationType.getType() == SerializationTypes.AVRO) {
      return new AvroInterceptorEncoder(isKey);
    } else if (serializationType.getType() == SerializationTypes.JSON_SCHEMA) {
      return new JsonSchemaInterceptorEncoder(isKey, serializationType.getSchema(),
          serializationType.getSchemaId());
    }
    return null;
  }
}
