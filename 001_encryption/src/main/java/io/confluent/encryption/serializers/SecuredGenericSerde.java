/*
 * Pairs one secured serializer and one deserializer for the same type as a Kafka Serde. It
 * configures and closes both together and returns the same instances from every accessor call.
 */
package io.confluent.encryption.serializers;

import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;

public class SecuredGenericSerde<O,
    S extends SecuredGenericSerializer<O>, D extends SecuredGenericDeserializer<O>>
    implements Serde<O> {

  private final S serializer;

  private final D deserializer;

  protected SecuredGenericSerde(final S serializer, final D deserializer) {
    this.serializer = serializer;
    this.deserializer = deserializer;
  }

  @Override
  public void configure(final Map<String, ?> configs, final boolean isKey) {
    // Both sides use the serde-level prefix, e.g. default.key.serde for keys, instead of their own
    // key.serializer or key.deserializer prefixes.
    serializer.configure(configs, isKey, isKey ? "default.key.serde" : "default.value.serde");
    deserializer.configure(configs, isKey, isKey ? "default.key.serde" : "default.value.serde");
  }

  @Override
  public void close() {
    serializer.close();
    deserializer.close();
  }

  @Override
  public Serializer<O> serializer() {
    return serializer;
  }

  @Override
  public Deserializer<O> deserializer() {
    return deserializer;
  }
}
