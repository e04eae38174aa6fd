/*
 * Secured deserializer for ByteBuffer values. Its inner deserializer is Kafka's
 * ByteBufferDeserializer, which wraps the incoming bytes in a buffer, and the configuration prefix
 * is unused.
 */
package io.confluent.encryption.serializers.common;

import io.confluent.encryption.serializers.SecuredGenericDeserializer;

import java.nio.ByteBuffer;

import org.apache.kafka.common.serialization.ByteBufferDeserializer;
import org.apache.kafka.common.serialization.Deserializer;

public class SecuredByteBufferDeserializer
    extends SecuredGenericDeserializer<ByteBuffer> {

  @Override
  protected Deserializer<ByteBuffer> getInnerDeserializer(String configurationPrefix) {
    return new ByteBufferDeserializer();
  }
}
