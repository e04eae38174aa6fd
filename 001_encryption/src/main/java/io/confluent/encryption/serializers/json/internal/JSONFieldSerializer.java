/*
 * Builds a field-encrypting serializer for JSON Schema payloads. It hands the abstract base the
 * encryption stack, a fresh inner JSON Schema serializer and an encoder factory.
 */
package io.confluent.encryption.serializers.json.internal;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.fields.json.Schema.JSONFieldEncryptionEncoder;
import io.confluent.encryption.serializers.internal.AbstractFieldSerializer;

public class JSONFieldSerializer<T> extends
        AbstractFieldSerializer<T, JSONInnerSerializer> {

    public JSONFieldSerializer(final EncryptionStack encryptionStack) {
        // The encoder gets null first, then the inner serializer's registry client and its key or
        // value strategy.
        super(
                encryptionStack,
                new JSONInnerSerializer(),
                (isKey, serializer) -> new JSONFieldEncryptionEncoder<>(
                        null,
                        serializer.getSchemaRegistryClient(),
                        serializer.getSubjectNameStrategy(isKey)
                ));
    }

}
