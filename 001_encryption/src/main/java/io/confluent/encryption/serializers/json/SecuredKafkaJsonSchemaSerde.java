/*
 * Pairs the JSON Schema secured serializer and deserializer into one serde through the generic
 * secured serde base.
 */
package io.confluent.encryption.serializers.json;

import io.confluent.encryption.serializers.SecuredGenericSerde;

public class SecuredKafkaJsonSchemaSerde<T> extends
        SecuredGenericSerde<T, SecuredKafkaJsonSchemaSerializer<T>, SecuredKafkaJsonSchemaDeserializer<T>> {

    /**
     * Lets subclasses inject their own serializer and deserializer pair.
     */
    protected SecuredKafkaJsonSchemaSerde(final SecuredKafkaJsonSchemaSerializer<T> serializer,
                                          final SecuredKafkaJsonSchemaDeserializer<T> deserializer) {
        super(serializer, deserializer);
    }

    /**
     * Public no-argument form, which builds a fresh default pair.
     */
    public SecuredKafkaJsonSchemaSerde() {
        super(new SecuredKafkaJsonSchemaSerializer<>(), new SecuredKafkaJsonSchemaDeserializer<>());
    }
}
