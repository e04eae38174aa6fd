/*
 * Supplies the generic secured deserializer with its inner step: a JSON POJO deserializer that
 * decrypts fields, built fresh on each call from the parent's encryption stack.
 */
package io.confluent.encryption.serializers.json;

import io.confluent.encryption.serializers.SecuredGenericDeserializer;
import io.confluent.encryption.serializers.json.internal.JSONPojoFieldDeserializer;

import org.apache.kafka.common.serialization.Deserializer;

public class SecuredKafkaJsonDeserializer<T> extends SecuredGenericDeserializer<T> {

    @Override
    protected Deserializer<T> getInnerDeserializer(final String configurationPrefix) {
        return new JSONPojoFieldDeserializer<>(getEncryptionStack());
    }
}
