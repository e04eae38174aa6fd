/*
 * Serde for String values pairing a secured String serializer and deserializer. The caller can
 * supply the pair, or the no-argument constructor creates new ones.
 */
package io.confluent.encryption.serializers.common;

import io.confluent.encryption.serializers.SecuredGenericSerde;

public class SecuredStringSerde extends
    SecuredGenericSerde<String, SecuredStringSerializer, SecuredStringDeserializer> {

  public SecuredStringSerde(SecuredStringSerializer serializer,
      SecuredStringDeserializer deserializer) {
    super(serializer, deserializer);
  }

  public SecuredStringSerde() {
    super(new SecuredStringSerializer(), new SecuredStringDeserializer());
  }
}
