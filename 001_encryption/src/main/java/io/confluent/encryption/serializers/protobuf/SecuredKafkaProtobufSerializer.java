/*
 * Plugs a field-level Protobuf serializer, built from the inherited encryption stack, into the
 * generic secured serializer for Protobuf messages.
 */
package io.confluent.encryption.serializers.protobuf;

import com.google.protobuf.Message;

import io.confluent.encryption.serializers.SecuredGenericSerializer;
import io.confluent.encryption.serializers.protobuf.internal.ProtobufFieldSerializer;

import org.apache.kafka.common.serialization.Serializer;

public class SecuredKafkaProtobufSerializer<T extends Message>
        extends SecuredGenericSerializer<T> {

    @Override
    protected Serializer<T> getInnerSerializer(String configurationPrefix) {
        return new ProtobufFieldSerializer<>(getEncryptionStack());
    }
}
