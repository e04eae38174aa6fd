package io.confluent.encryption.serializers.avro;

import java.util.Map;

import org.apache.avro.specific.SpecificRecord;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;

/**
 * S and D only type the protected constructor, letting subclasses supply their own serializer and
 * deserializer pair.
 */
public class SecuredSpecificAvroSerde<
    O extends SpecificRecord,
    S extends SecuredSpecificAvroSerializer<O>,
    D extends SecuredSpecificAvroDeserializer<O>> implements Serde<O> {

  private final SecuredSpecificAvroSerializer<O> serializer;
  private final SecuredSpecificAvroDeserializer<O> deserializer;

  public SecuredSpecificAvroSerde() {
    this.serializer = new SecuredSpecificAvroSerializer<>();
    this.deserializer = new SecuredSpecificAvroDeserializer<>();
  }

  /**
   * No null check here; both arguments must be non-null or configure and close throw.
   */
  protected SecuredSpecificAvroSerde(S serializer, D deserializer) {
    this.serializer = serializer;
    this.deserializer = deserializer;
  }
  /**
   * Configure the underlying serializer and deserializer for either keys or values.
   *
   * @param configs the configuration of this serde
   * @param isKey whether is for key or value
   */
  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    // Both halves get the same Streams default serde name as prefix, so key and value settings can
    // differ while serializer and deserializer agree.
    serializer.configure(configs, isKey, isKey ? "default.key.serde" : "default.value.serde");
    deserializer.configure(configs, isKey, isKey ? "default.key.serde" : "default.value.serde");
  }

  /**
   * Close this serde class, which will close the underlying serializer and deserializer.
   */
  @Override
  public void close() {
    serializer.close();
    deserializer.close();
  }

  /**
   * A serializer for serializing the object to its byte array representation.
   */
  @Override
  public Serializer<O> serializer() {
    return serializer;
  }

  /**
   * A deserializer for deserializing the object from its byte array representation.
   */
  @Override
  public Deserializer<O> deserializer() {
    return deserializer;
  }
}
