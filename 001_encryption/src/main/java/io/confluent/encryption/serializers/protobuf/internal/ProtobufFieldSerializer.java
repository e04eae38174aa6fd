/*
 * Builds a field-level Protobuf serializer from three parts: the encryption stack, a Schema
 * Registry-backed Protobuf inner serializer, and a factory for the encoder that encrypts fields.
 */
package io.confluent.encryption.serializers.protobuf.internal;

import com.google.protobuf.Message;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.fields.protobufs.ProtobufFieldEncryptionEncoder;
import io.confluent.encryption.serializers.internal.AbstractFieldSerializer;

public class ProtobufFieldSerializer<T extends Message>
        extends AbstractFieldSerializer<T, ProtobufInnerSerializer<T>> {

    public ProtobufFieldSerializer(EncryptionStack stack) {
        // Each encoder takes the inner serializer's registry client and the key or value subject
        // name strategy chosen by the flag, read when the lambda runs.
        super(
                stack,
                new ProtobufInnerSerializer<>(),
                (isKeyEncoder, serializer) -> new ProtobufFieldEncryptionEncoder<>(
                        serializer.getSchemaRegistryClient(),
                        serializer.getSubjectNameStrategy(isKeyEncoder)
                )
        );
    }
}
