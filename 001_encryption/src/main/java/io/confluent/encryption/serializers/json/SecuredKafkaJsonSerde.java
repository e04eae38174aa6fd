/*
 * Pairs the JSON POJO secured serializer and deserializer into one serde through the generic
 * secured serde base.
 */
package io.confluent.encryption.serializers.json;

import io.confluent.encryption.serializers.SecuredGenericSerde;

public class SecuredKafkaJsonSerde<T> extends
    SecuredGenericSerde<T, SecuredKafkaJsonSerializer<T>, SecuredKafkaJsonDeserializer<T>> {

    /**
     * Lets callers pass their own serializer and deserializer instances.
     */
    public SecuredKafkaJsonSerde(
        final SecuredKafkaJsonSerializer<T> serializer,
        final SecuredKafkaJsonDeserializer<T> deserializer
    ) {
        super(serializer, deserializer);
    }

    /**
     * No-argument form that builds a fresh default pair.
     */
    public SecuredKafkaJsonSerde() {
        super(new SecuredKafkaJsonSerializer<>(), new SecuredKafkaJsonDeserializer<>());
    }
}
