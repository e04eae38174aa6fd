/*
 * Round-trips values through the secured JSON Schema serializer and deserializer, with ssn
 * encrypted by a topic rule. The first test uses Customer POJOs; the second uses a map under the
 * encryption.value.immutable setting and checks that the caller's map still holds its clear values
 * after serialization.
 */
package io.confluent.encryption.serializers.json;

import static io.confluent.encryption.serializers.FieldSettings.ENCRYPT;
import static io.confluent.encryption.serializers.FieldSettings.consumer;
import static io.confluent.encryption.serializers.FieldSettings.producer;
import static io.confluent.encryption.serializers.FieldSettings.roundTrip;
import static io.confluent.encryption.serializers.FieldSettings.rule;
import static io.confluent.encryption.serializers.FieldSettings.rules;
import static io.confluent.encryption.serializers.FieldSettings.withPolicy;
import static io.confluent.encryption.serializers.KafkaClients.valueDeserializer;
import static io.confluent.encryption.serializers.KafkaClients.valueSerializer;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import io.confluent.encryption.serializers.json.JsonFieldJobsTest.Customer;
import org.junit.jupiter.api.Test;

class JsonSchemaFieldJobsTest {

    @Test
    void pojoFieldIsEncryptedByTheTopicPolicy() {
        rules("json-schema-metadata", rule("ssn", "\"encrypt\":" + ENCRYPT));
        Map<String, Object> consumer = withPolicy(consumer(SecuredKafkaJsonSchemaDeserializer.class));
        // Naming Customer binds each consumed record to that class; the second test leaves this
        // out and reads the result as a Map.
        consumer.put("json.value.type", Customer.class.getName());
        roundTrip(valueSerializer(withPolicy(producer(SecuredKafkaJsonSchemaSerializer.class))),
                valueDeserializer(consumer), "json-schema",
                List.<Object>of(new Customer("123-45-6789", "Ann"), new Customer("987-65-4321", "Bob")),
                r -> List.of(((Customer) r).getSsn()));
    }

    @Test
    void anImmutableMapRecordIsSecuredInACopy() {
        rules("json-schema-map-metadata", rule("ssn", "\"encrypt\":" + ENCRYPT));
        Map<String, Object> producer = withPolicy(producer(SecuredKafkaJsonSchemaSerializer.class));
        // With encryption.value.immutable set, the test expects the serializer to secure a copy,
        // leaving 123-45-6789 in record's ssn.
        producer.put("encryption.value.immutable", "true");
        Map<String, Object> record = JsonFieldJobsTest.customer("123-45-6789", "Ann");
        roundTrip(valueSerializer(producer), valueDeserializer(withPolicy(consumer(SecuredKafkaJsonSchemaDeserializer.class))),
                "json-schema-map", List.<Object>of(record), r -> List.of(((Map<?, ?>) r).get("ssn")));
        // Compares record with a freshly built map, because record itself went through the
        // serializer.
        assertEquals(JsonFieldJobsTest.customer("123-45-6789", "Ann"), record);
    }
}
