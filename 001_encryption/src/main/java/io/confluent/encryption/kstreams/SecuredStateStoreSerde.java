/*
 * Bundles a state store serializer and deserializer so Kafka Streams can use them as one serde,
 * with each side keeping record headers inside the stored bytes. One constructor takes ready-made
 * wrappers, and the other wraps a plain serializer and deserializer itself. Configuration and
 * close are forwarded to both halves, serializer first.
 */
package io.confluent.encryption.kstreams;

import io.confluent.encryption.common.configuration.SelfConfiguredSerDe;

import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Serde pairing the state store serializer and deserializer, which keep
 * the record headers inside the payload.
 */
@Deprecated
public class SecuredStateStoreSerde<T> extends SelfConfiguredSerDe implements Serde<T> {

  private final SecuredStateStoreSerializer<T> serializer;
  private final SecuredStateStoreDeserializer<T> deserializer;

  public SecuredStateStoreSerde(
      final SecuredStateStoreSerializer<T> serializer,
      final SecuredStateStoreDeserializer<T> deserializer
  ) {
    this.serializer = serializer;
    this.deserializer = deserializer;
  }


  public SecuredStateStoreSerde(
      final Serializer<T> serializer,
      final Deserializer<T> deserializer
  ) {
    // Wrapping here means a null plain serializer or deserializer is rejected right away by the
    // wrapper constructors.
    this.serializer = new SecuredStateStoreSerializer<>(serializer);
    this.deserializer = new SecuredStateStoreDeserializer<>(deserializer);
  }

  @Override
  protected void doConfiguration(
      final Map<String, ?> configuration,
      final boolean isKey,
      final String cipherConfigurationPrefix,
      final String encryptionConfigurationPrefix
  ) {
    // Both halves get the same map and key flag, so they are set up identically for the key or the
    // value side.
    serializer.configure(configuration, isKey);
    deserializer.configure(configuration, isKey);
  }

  @Override
  public void close() {
    serializer.close();
    deserializer.close();
  }

  @Override
  public Serializer<T> serializer() {
    // The same instance is returned on every call, so configuration done through this serde
    // applies to what callers receive.
    return serializer;
  }

  @Override
  public Deserializer<T> deserializer() {
    return deserializer;
  }
}
