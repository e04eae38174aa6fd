/*
 * Secured serializer for ByteBuffer values. Its inner serializer is Kafka's ByteBufferSerializer,
 * and the configuration prefix is not used.
 */
package io.confluent.encryption.serializers.common;

import io.confluent.encryption.serializers.SecuredGenericSerializer;

import java.nio.ByteBuffer;

import org.apache.kafka.common.serialization.ByteBufferSerializer;
import org.apache.kafka.common.serialization.Serializer;

public class SecuredByteBufferSerializer
    extends SecuredGenericSerializer<ByteBuffer> {

  @Override
  protected Serializer<ByteBuffer> getInnerSerializer(String configurationPrefix) {
    return new ByteBufferSerializer();
  }
}
