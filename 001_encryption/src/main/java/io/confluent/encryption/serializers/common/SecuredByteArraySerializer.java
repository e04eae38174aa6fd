/*
 * Secured serializer for byte arrays. Its inner serializer is Kafka's ByteArraySerializer, which
 * emits the array as given, and the configuration prefix is unused.
 */
package io.confluent.encryption.serializers.common;

import io.confluent.encryption.serializers.SecuredGenericSerializer;

import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.Serializer;

public class SecuredByteArraySerializer
    extends SecuredGenericSerializer<byte[]> {

  @Override
  protected Serializer<byte[]> getInnerSerializer(String configurationPrefix) {
    return new ByteArraySerializer();
  }
}
