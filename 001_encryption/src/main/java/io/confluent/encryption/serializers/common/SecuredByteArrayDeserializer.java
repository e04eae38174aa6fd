/*
 * Secured deserializer for byte arrays. Its inner deserializer is Kafka's ByteArrayDeserializer,
 * which returns its input bytes with no conversion, and the configuration prefix is ignored.
 */
package io.confluent.encryption.serializers.common;

import io.confluent.encryption.serializers.SecuredGenericDeserializer;

import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.Deserializer;

public class SecuredByteArrayDeserializer
    extends SecuredGenericDeserializer<byte[]> {

  @Override
  protected Deserializer<byte[]> getInnerDeserializer(String configurationPrefix) {
    return new ByteArrayDeserializer();
  }
}
