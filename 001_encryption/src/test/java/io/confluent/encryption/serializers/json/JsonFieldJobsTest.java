/*
 * Round-trips schemaless JSON values, as maps and as POJOs, through the secured JSON serializer
 * and deserializer, with a rule that encrypts ssn. Each rule is registered through
 * FieldSettings.rules under the topic name followed by -metadata. One serializer writes both maps
 * and Customer objects; the consumer returns a Map unless json.value.type names a class to bind
 * to. customer builds the map form, and Customer and VipCustomer are the POJO forms.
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;
import org.junit.jupiter.api.Test;

class JsonFieldJobsTest {

    /** A POJO with get/set pairs. */
    public static class Customer {
        private String ssn;
        private String name;

        /**
         * The public no-argument constructor and setters let the deserializer create a Customer
         * and fill it in when json.value.type names this class.
         */
        public Customer() {
        }

        Customer(String ssn, String name) {
            this.ssn = ssn;
            this.name = name;
        }

        public String getSsn() {
            return ssn;
        }

        public void setSsn(String ssn) {
            this.ssn = ssn;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // Prints as ssn/name, for example 123-45-6789/Ann.
            return ssn + "/" + name;
        }
    }

    static Map<String, Object> customer(String ssn, String name) {
        // LinkedHashMap keeps ssn ahead of name when the map is iterated and serialized.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("ssn", ssn);
        map.put("name", name);
        return map;
    }

    @Test
    void mapAndPojoFieldsAreEncryptedByTheTopicPolicy() {
        // The rule for topic json-schemaless is stored under json-schemaless-metadata.
        rules("json-schemaless-metadata", rule("ssn", "\"encrypt\":" + ENCRYPT));
        Serializer<Object> serializer = valueSerializer(withPolicy(producer(SecuredKafkaJsonSerializer.class)));
        roundTrip(serializer, valueDeserializer(withPolicy(consumer(SecuredKafkaJsonDeserializer.class))),
                "json-schemaless", List.<Object>of(customer("123-45-6789", "Ann"), customer("987-65-4321", "Bob")),
                r -> List.of(((Map<?, ?>) r).get("ssn")));
        // A second consumer binds the same JSON to Customer, and the serializer built above is
        // reused for the POJO values.
        Map<String, Object> pojoConsumer = withPolicy(consumer(SecuredKafkaJsonDeserializer.class));
        pojoConsumer.put("json.value.type", Customer.class.getName());
        // The last argument hands roundTrip the ssn of each consumed record, here read through the
        // Customer getter.
        roundTrip(serializer, valueDeserializer(pojoConsumer), "json-schemaless",
                List.<Object>of(new Customer("123-45-6789", "Ann"), new Customer("987-65-4321", "Bob")),
                r -> List.of(((Customer) r).getSsn()));
    }

    /** A POJO that overrides an inherited getter. */
    public static class VipCustomer extends Customer {
        public VipCustomer() {
        }

        VipCustomer(String ssn, String name) {
            super(ssn, name);
        }

        /**
         * Only delegates to Customer.getName, so a getName getter is declared in both the subclass
         * and its superclass.
         */
        @Override
        public String getName() {
            return super.getName();
        }
    }

    @Test
    void aPojoThatOverridesAGetterIsEncrypted() {
        rules("json-vip-metadata", rule("ssn", "\"encrypt\":" + ENCRYPT));
        Map<String, Object> consumer = withPolicy(consumer(SecuredKafkaJsonDeserializer.class));
        // The consumer binds to VipCustomer, so each record read back is built as the subclass.
        consumer.put("json.value.type", VipCustomer.class.getName());
        roundTrip(valueSerializer(withPolicy(producer(SecuredKafkaJsonSerializer.class))), valueDeserializer(consumer),
                "json-vip", List.<Object>of(new VipCustomer("123-45-6789", "Ann")), r -> List.of(((Customer) r).getSsn()));
    }
}
