/*
 * Serializes a value with a wrapped serializer so that a state store keeps the record headers
 * together with the value. When called without headers, it stores whatever headers that serializer
 * set at the front of the returned bytes. The header-aware overload only delegates; the plain
 * overload creates an empty header set, serializes into it, then prepends it. Configuration and
 * close pass through.
 */
package io.confluent.encryption.kstreams;

import io.confluent.encryption.common.configuration.SelfConfiguredSerDe;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Serializer;

/**
 * This class serializes data and prepends the record headers to the payload
 * for use in Kafka Streams.
 */
@Deprecated
public class SecuredStateStoreSerializer<T> extends SelfConfiguredSerDe implements Serializer<T> {

  private final Serializer<T> innerSerializer;

  public SecuredStateStoreSerializer(final Serializer<T> innerSerializer) {
    // A missing inner serializer fails at construction.
    Objects.requireNonNull(innerSerializer);
    this.innerSerializer = innerSerializer;
  }

  @Override
  protected void doConfiguration(
      final Map<String, ?> configuration,
      final boolean isKey,
      final String cipherConfigurationPrefix,
      final String encryptionConfigurationPrefix
  ) {
    innerSerializer.configure(configuration, isKey);
  }

  @Override
  public byte[] serialize(final String topic, final T data) {
    final Headers headers = new RecordHeaders();
    final byte[] serialized = serialize(topic, headers, data);
    // The prepend comes after serialization because the inner serializer receives this header set
    // and may add to it; prepending earlier could leave those headers out of the payload.
    return HeadersUtils.prepend(headers, serialized);
  }

  @Override
  public byte[] serialize(final String topic, final Headers headers, final T data) {
    return innerSerializer.serialize(topic, headers, data);
  }

  @Override
  public void close() {
    innerSerializer.close();
  }
}
