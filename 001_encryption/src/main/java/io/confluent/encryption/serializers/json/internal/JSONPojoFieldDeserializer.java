/*
 * Builds a field-decrypting deserializer for plain JSON POJOs from the encryption stack, a fresh
 * inner POJO deserializer and a decoder factory.
 */
package io.confluent.encryption.serializers.json.internal;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.fields.json.pojo.JSONPojoFieldDecryptionDecoder;
import io.confluent.encryption.serializers.internal.AbstractFieldDeserializer;

public class JSONPojoFieldDeserializer<T> extends
        AbstractFieldDeserializer<T, JSONPojoInnerDeserializer> {

    public JSONPojoFieldDeserializer(final EncryptionStack encryptionStack) {
        // The decoder takes only the registry client, so the key flag does not change it; that
        // client is null without a registry URL.
        super(
                encryptionStack,
                new JSONPojoInnerDeserializer(),
                (isKey, deserializer) -> new JSONPojoFieldDecryptionDecoder(
                        deserializer.getSchemaRegistryClient()
                ));
    }

}
