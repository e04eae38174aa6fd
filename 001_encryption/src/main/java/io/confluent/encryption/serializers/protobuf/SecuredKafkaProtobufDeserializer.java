/*
 * Plugs a field-level Protobuf deserializer, built from the inherited encryption stack and the
 * given configuration prefix, into the generic secured deserializer.
 */
package io.confluent.encryption.serializers.protobuf;

import com.google.protobuf.Message;

import io.confluent.encryption.serializers.SecuredGenericDeserializer;
import io.confluent.encryption.serializers.protobuf.internal.ProtobufFieldDeserializer;

import org.apache.kafka.common.serialization.Deserializer;

public class SecuredKafkaProtobufDeserializer<T extends Message>
        extends SecuredGenericDeserializer<T> {

    @Override
    protected Deserializer<T> getInnerDeserializer(String configurationPrefix) {
        return new ProtobufFieldDeserializer<>(configurationPrefix, getEncryptionStack());
    }
}
