/*
 * Supplies the generic secured serializer with a JSON POJO serializer that encrypts fields,
 * created anew on each call around the parent's encryption stack.
 */
package io.confluent.encryption.serializers.json;

import io.confluent.encryption.serializers.SecuredGenericSerializer;
import io.confluent.encryption.serializers.json.internal.JSONPojoFieldSerializer;

import org.apache.kafka.common.serialization.Serializer;

public class SecuredKafkaJsonSerializer<T> extends SecuredGenericSerializer<T> {

    @Override
    protected Serializer<T> getInnerSerializer(final String configurationPrefix) {
        return new JSONPojoFieldSerializer<>(getEncryptionStack());
    }

}
