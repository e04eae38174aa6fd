/*
 * Turns a state store payload back into a value by splitting Kafka record headers off the front of
 * the bytes and handing the rest, with those headers, to a wrapped deserializer. The plain
 * deserialize builds an empty header set and lets HeadersUtils.fromBytes fill it and return the
 * remaining bytes. It then calls the header-aware overload, which only delegates. Configuration
 * and close go straight to the wrapped deserializer.
 */
package io.confluent.encryption.kstreams;

import io.confluent.encryption.common.configuration.SelfConfiguredSerDe;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * This class deserializes data based on the payload headers.
 *
 * The headers are read back from the front of the payload before the
 * remaining bytes are passed to the inner deserializer.
 */
@Deprecated
public class SecuredStateStoreDeserializer<T> extends SelfConfiguredSerDe implements Deserializer<T> {

  private final Deserializer<T> innerDeserializer;

  public SecuredStateStoreDeserializer(
      final Deserializer<T> innerDeserializer
  ) {
    // A missing inner deserializer fails at construction, not on the first record.
    Objects.requireNonNull(innerDeserializer);
    this.innerDeserializer = innerDeserializer;
  }

  @Override
  protected void doConfiguration(
      final Map<String, ?> configuration,
      final boolean isKey,
      final String cipherConfigurationPrefix,
      final String encryptionConfigurationPrefix
  ) {
    innerDeserializer.configure(configuration, isKey);
  }

  @Override
  public T deserialize(final String topic, final byte[] bytes) {
    final Headers headers = new RecordHeaders();
    // The empty header set is filled from the payload prefix during this call, so it must be
    // created first and is only complete afterwards; the returned array holds the bytes after the
    // headers.
    final byte[] toDeserialize = HeadersUtils.fromBytes(bytes, headers);
    return deserialize(topic, headers, toDeserialize);
  }

  @Override
  public T deserialize(final String topic, final Headers headers, final byte[] data) {
    return innerDeserializer.deserialize(topic, headers, data);
  }

  @Override
  public void close() {
    innerDeserializer.close();
  }
}
