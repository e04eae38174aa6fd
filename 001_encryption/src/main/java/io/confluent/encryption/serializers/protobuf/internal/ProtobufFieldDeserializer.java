/*
 * Builds a field-level Protobuf deserializer from three parts: the encryption stack, a Schema
 * Registry-backed Protobuf inner deserializer, and a factory for the decoder that decrypts fields.
 */
package io.confluent.encryption.serializers.protobuf.internal;

import com.google.protobuf.Message;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.fields.protobufs.ProtobufFieldDecryptionDecoder;
import io.confluent.encryption.serializers.internal.AbstractFieldDeserializer;

public class ProtobufFieldDeserializer<T extends Message>
        extends AbstractFieldDeserializer<T, ProtobufInnerDeserializer<T>> {

    public ProtobufFieldDeserializer(String configurationPrefix, EncryptionStack stack) {
        // The decoder factory is a lambda, so the registry client and subject name strategy are
        // read from the inner deserializer only when a decoder is built, for key or value as the
        // flag selects.
        super(
                stack,
                new ProtobufInnerDeserializer<>(),
                (isKeyDecoder, deserializer) -> new ProtobufFieldDecryptionDecoder<>(
                        configurationPrefix,
                        deserializer.getSchemaRegistryClient(),
                        deserializer.getSubjectNameStrategy(isKeyDecoder)
                )
        );
    }
}
