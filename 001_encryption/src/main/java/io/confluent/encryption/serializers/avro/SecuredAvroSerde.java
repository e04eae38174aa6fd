/*
 * Bundles a SecuredKafkaAvroSerializer and a SecuredKafkaAvroDeserializer into one Serde through
 * the SecuredGenericSerde base constructor.
 */
package io.confluent.encryption.serializers.avro;

import io.confluent.encryption.serializers.SecuredGenericSerde;

public class SecuredAvroSerde extends
        SecuredGenericSerde<Object, SecuredKafkaAvroSerializer, SecuredKafkaAvroDeserializer> {
  public SecuredAvroSerde() {
    super(new SecuredKafkaAvroSerializer(), new SecuredKafkaAvroDeserializer());
  }
}
