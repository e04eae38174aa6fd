/*
 * Builds a field-decrypting deserializer for JSON Schema payloads. The abstract base gets the
 * encryption stack, an inner Confluent JSON Schema deserializer and a factory. That factory turns
 * the inner deserializer plus the key flag into a decryption decoder. The decoder draws its
 * registry client and subject-name strategy from the inner deserializer, so both reflect that
 * deserializer's state when the factory runs.
 */
package io.confluent.encryption.serializers.json.internal;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.fields.json.Schema.JSONFieldDecryptionDecoder;
import io.confluent.encryption.serializers.internal.AbstractFieldDeserializer;
import io.confluent.encryption.serializers.internal.InnerDeserializer;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaDeserializer;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

public class JSONFieldDeserializer<T> extends
        AbstractFieldDeserializer<T, JSONFieldDeserializer.JSONInnerDeserializer> {

    /**
     * Nested inner deserializer. The generic bound on this class names this nested type, not the
     * same-named top-level class in this package.
     */
    @SuppressWarnings("WeakerAccess")
    public static class JSONInnerDeserializer extends KafkaJsonSchemaDeserializer<Object>
            implements InnerDeserializer<Object> {

        @Override
        public String getSubjectName(
                final String topic,
                final boolean isKey,
                final Object value,
                final ParsedSchema schema
        ) {
            // Delegates unchanged, only putting the base subject-name logic behind the interface
            // method.
            return super.getSubjectName(topic, isKey, value, schema);
        }

        @Override
        public SchemaRegistryClient getSchemaRegistryClient() {
            return schemaRegistry;
        }

        @Override
        public SubjectNameStrategy getSubjectNameStrategy(final boolean isKey) {
            // The flag picks the key or value strategy. Either cast throws ClassCastException if
            // the configured strategy is not a SubjectNameStrategy.
            return isKey
                ? (SubjectNameStrategy) keySubjectNameStrategy
                : (SubjectNameStrategy) valueSubjectNameStrategy;
        }
    }

    public JSONFieldDeserializer(final EncryptionStack encryptionStack) {
        super(
                encryptionStack,
                new JSONInnerDeserializer(),
                (isKey, deserializer) -> new JSONFieldDecryptionDecoder<>(
                        deserializer.getSchemaRegistryClient(),
                        deserializer.getSubjectNameStrategy(isKey)
                ));
    }

}
