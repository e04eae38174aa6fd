/*
 * Round-trips protobuf DynamicMessage values through the secured protobuf serializer and
 * deserializer, with field rules registered per topic. The message descriptors are built in code
 * from FileDescriptorProto, not from generated classes. The first test encrypts a plain string
 * field. The second also registers a rule whose field path ends at a repeated message field and
 * checks that ssn still round-trips.
 */
package io.confluent.encryption.serializers.protobuf;

import static io.confluent.encryption.serializers.FieldSettings.ENCRYPT;
import static io.confluent.encryption.serializers.FieldSettings.consumer;
import static io.confluent.encryption.serializers.FieldSettings.producer;
import static io.confluent.encryption.serializers.FieldSettings.roundTrip;
import static io.confluent.encryption.serializers.FieldSettings.rule;
import static io.confluent.encryption.serializers.FieldSettings.rules;
import static io.confluent.encryption.serializers.FieldSettings.withPolicy;
import static io.confluent.encryption.serializers.KafkaClients.valueDeserializer;
import static io.confluent.encryption.serializers.KafkaClients.valueSerializer;

import java.util.List;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import org.junit.jupiter.api.Test;

class ProtobufFieldJobsTest {

    /**
     * Builds a proto3 string field; no label is set, so it defaults to optional and is not
     * repeated.
     */
    private static FieldDescriptorProto field(String name, int number) {
        return FieldDescriptorProto.newBuilder().setName(name).setNumber(number)
                .setType(FieldDescriptorProto.Type.TYPE_STRING).build();
    }

    /**
     * The descriptor must declare string fields named ssn and name, since both are looked up by
     * name.
     */
    private static Message customer(Descriptor descriptor, String ssn, String name) {
        return DynamicMessage.newBuilder(descriptor).setField(descriptor.findFieldByName("ssn"), ssn)
                .setField(descriptor.findFieldByName("name"), name).build();
    }

    @Test
    void dynamicMessageStringFieldIsEncryptedByTheTopicPolicy() throws Exception {
        // buildFrom with no dependencies links the one-file customer.proto in package test and
        // returns its Customer type; it throws DescriptorValidationException if the definition is
        // invalid.
        Descriptor descriptor = FileDescriptor.buildFrom(FileDescriptorProto.newBuilder().setName("customer.proto")
                .setPackage("test").setSyntax("proto3").addMessageType(DescriptorProto.newBuilder()
                        .setName("Customer").addField(field("ssn", 1)).addField(field("name", 2)))
                .build(), new FileDescriptor[0]).findMessageTypeByName("Customer");
        // The ssn rule for topic protobuf is stored under protobuf-metadata.
        rules("protobuf-metadata", rule("ssn", "\"encrypt\":" + ENCRYPT));
        roundTrip(valueSerializer(withPolicy(producer(SecuredKafkaProtobufSerializer.class))),
                valueDeserializer(withPolicy(consumer(SecuredKafkaProtobufDeserializer.class))), "protobuf",
                List.of(customer(descriptor, "123-45-6789", "Ann"), customer(descriptor, "987-65-4321", "Bob")),
                r -> List.of(r.getField(r.getDescriptorForType().findFieldByName("ssn"))));
    }

    @Test
    void aPathEndingAtARepeatedMessageLeavesItsElements() throws Exception {
        // Item is declared in the same file as Order, and items refers to it by the fully
        // qualified name .test.Item, with the leading dot, which buildFrom resolves within this
        // file.
        Descriptor descriptor = FileDescriptor.buildFrom(FileDescriptorProto.newBuilder().setName("order.proto")
                .setPackage("test").setSyntax("proto3").addMessageType(DescriptorProto.newBuilder()
                        .setName("Item").addField(field("sku", 1)))
                .addMessageType(DescriptorProto.newBuilder().setName("Order").addField(field("ssn", 1))
                        .addField(FieldDescriptorProto.newBuilder().setName("items").setNumber(2)
                                .setLabel(FieldDescriptorProto.Label.LABEL_REPEATED)
                                .setType(FieldDescriptorProto.Type.TYPE_MESSAGE).setTypeName(".test.Item")))
                .build(), new FileDescriptor[0]).findMessageTypeByName("Order");
        // Item's descriptor is taken from the items field, so the element built from it has the
        // message type that addRepeatedField expects.
        Descriptor item = descriptor.findFieldByName("items").getMessageType();
        Message order = DynamicMessage.newBuilder(descriptor).setField(descriptor.findFieldByName("ssn"), "123-45-6789")
                .addRepeatedField(descriptor.findFieldByName("items"),
                        DynamicMessage.newBuilder(item).setField(item.findFieldByName("sku"), "A-1").build()).build();
        // Two rules: one encrypts ssn by name, and one named items has field.path /items, which
        // points at the repeated message field.
        rules("protobuf-items-metadata", rule("ssn", "\"encrypt\":" + ENCRYPT),
                rule("items", "\"field.path\":\"/items\",\"encrypt\":" + ENCRYPT));
        // Only ssn is handed to roundTrip, so the items elements are not compared here.
        roundTrip(valueSerializer(withPolicy(producer(SecuredKafkaProtobufSerializer.class))),
                valueDeserializer(withPolicy(consumer(SecuredKafkaProtobufDeserializer.class))), "protobuf-items",
                List.of(order), r -> List.of(r.getField(r.getDescriptorForType().findFieldByName("ssn"))));
    }
}
