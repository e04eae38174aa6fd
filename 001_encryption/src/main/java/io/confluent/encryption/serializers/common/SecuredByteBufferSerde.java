/*
 * Serde for ByteBuffer values pairing a secured ByteBuffer serializer and deserializer. The caller
 * can pass the pair in, or the no-argument constructor creates fresh instances.
 */
package io.confluent.encryption.serializers.common;

import io.confluent.encryption.serializers.SecuredGenericSerde;

import java.nio.ByteBuffer;

public class SecuredByteBufferSerde extends
    SecuredGenericSerde<ByteBuffer, SecuredByteBufferSerializer, SecuredByteBufferDeserializer> {

  public SecuredByteBufferSerde(SecuredByteBufferSerializer serializer,
      SecuredByteBufferDeserializer deserializer) {
    super(serializer, deserializer);
  }

  public SecuredByteBufferSerde() {
    super(new SecuredByteBufferSerializer(), new SecuredByteBufferDeserializer());
  }
}
