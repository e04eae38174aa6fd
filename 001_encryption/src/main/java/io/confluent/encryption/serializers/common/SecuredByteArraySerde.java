/*
 * Serde for byte arrays built from a secured byte-array serializer and deserializer. The caller
 * can supply the pair, or the no-argument constructor creates new ones.
 */
package io.confluent.encryption.serializers.common;

import io.confluent.encryption.serializers.SecuredGenericSerde;

public class SecuredByteArraySerde extends
    SecuredGenericSerde<byte[], SecuredByteArraySerializer, SecuredByteArrayDeserializer> {

  public SecuredByteArraySerde(SecuredByteArraySerializer serializer,
      SecuredByteArrayDeserializer deserializer) {
    super(serializer, deserializer);
  }

  public SecuredByteArraySerde() {
    super(new SecuredByteArraySerializer(), new SecuredByteArrayDeserializer());
  }
}
