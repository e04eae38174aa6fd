package io.confluent.encryption.serializers.avro;

import io.confluent.encryption.serializers.SecuredGenericDeserializer;
import io.confluent.encryption.serializers.internal.AvroFieldDeserializer;

import org.apache.kafka.common.serialization.Deserializer;

/**
 * Generic deserializer for Avro that reads AvroFieldString and can decrypt individual fields based
 * on the config of the decryption configurations.
 */
public class SecuredKafkaAvroDeserializer
    extends SecuredGenericDeserializer<Object> {

  @Override
  protected Deserializer<Object> getInnerDeserializer(String configurationPrefix) {
    // Unlike the serializer, the prefix is not passed on here; field decryption is driven only by
    // the encryption stack.
    return new AvroFieldDeserializer<>(getEncryptionStack());
  }
}
