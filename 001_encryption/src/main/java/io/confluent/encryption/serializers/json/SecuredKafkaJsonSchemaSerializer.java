/*
 * Supplies the generic secured serializer with a JSON Schema serializer that encrypts fields,
 * created anew on each call around the parent's encryption stack.
 */
package io.confluent.encryption.serializers.json;

import io.confluent.encryption.serializers.SecuredGenericSerializer;
import io.confluent.encryption.serializers.json.internal.JSONFieldSerializer;

import org.apache.kafka.common.serialization.Serializer;

public class SecuredKafkaJsonSchemaSerializer<T> extends SecuredGenericSerializer<T> {

    @Override
    protected Serializer<T> getInnerSerializer(final String configurationPrefix) {
        return new JSONFieldSerializer<>(getEncryptionStack());
    }
}
