/*
 * Supplies the generic secured deserializer with a JSON Schema deserializer that decrypts fields,
 * created anew on each call around the encryption stack the parent class holds.
 */
package io.confluent.encryption.serializers.json;

import io.confluent.encryption.serializers.SecuredGenericDeserializer;
import io.confluent.encryption.serializers.json.internal.JSONFieldDeserializer;

import org.apache.kafka.common.serialization.Deserializer;

public class SecuredKafkaJsonSchemaDeserializer<T> extends SecuredGenericDeserializer<T> {

    @Override
    protected Deserializer<T> getInnerDeserializer(final String configurationPrefix) {
        return new JSONFieldDeserializer<>(getEncryptionStack());
    }
}
