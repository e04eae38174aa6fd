/*
 * Builds a field-encrypting serializer for plain JSON POJOs from the encryption stack, a fresh
 * inner POJO serializer and an encoder factory.
 */
package io.confluent.encryption.serializers.json.internal;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.fields.json.pojo.JSONPojoFieldEncryptionEncoder;
import io.confluent.encryption.serializers.internal.AbstractFieldSerializer;

public class JSONPojoFieldSerializer<T> extends
        AbstractFieldSerializer<T, JSONPojoInnerSerializer> {

    public JSONPojoFieldSerializer(final EncryptionStack encryptionStack) {
        // The encoder takes only the registry client, so the key flag does not change it.
        super(
            encryptionStack,
            new JSONPojoInnerSerializer(),
            (isKey, serializer) -> new JSONPojoFieldEncryptionEncoder(
                serializer.getSchemaRegistryClient()
            ));
    }

}
