/*
 * Subclasses the Confluent Protobuf deserializer to expose its subject naming, registry client and
 * key and value subject name strategies through the InnerDeserializer interface, so the field
 * decryption code can reach them.
 */
package io.confluent.encryption.serializers.protobuf.internal;

import com.google.protobuf.Message;

import io.confluent.encryption.serializers.internal.InnerDeserializer;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.protobuf.KafkaProtobufDeserializer;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

public class ProtobufInnerDeserializer<T extends Message>
        extends KafkaProtobufDeserializer<T>
        implements InnerDeserializer<T> {

    @Override
    public String getSubjectName(
            String topic,
            boolean isKey,
            Object value,
            ParsedSchema schema
    ) {
        return super.getSubjectName(topic, isKey, value, schema);
    }

    @Override
    public SchemaRegistryClient getSchemaRegistryClient() {
        // Returns the parent's registry client field as it stands at call time.
        return super.schemaRegistry;
    }

    @Override
    public SubjectNameStrategy getSubjectNameStrategy(boolean isKey) {
        // Picks the parent's key or value strategy by the flag and casts the field to
        // SubjectNameStrategy.
        return isKey ? (SubjectNameStrategy) super.keySubjectNameStrategy
                : (SubjectNameStrategy) super.valueSubjectNameStrategy;
    }
}
