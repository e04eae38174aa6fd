/*
 * Tests how a metadata policy picks the subject that holds field rules, and which version of those
 * rules applies. Under each policy a four-field Avro record is sent, and the fields whose text is
 * missing from the wire bytes show which subject the policy read: topic name, record full name,
 * static name, catalog, or none. Two more tests change a subject's rules between writing and
 * reading. They check that a record is decoded with the rules it was written with, and that
 * reading an older record does not change the rules used for writing.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import static io.confluent.encryption.common.utils.SchemaRegistryUtils.getSchemaRegistryClient;
import static io.confluent.encryption.serializers.FieldSettings.ENCRYPT;
import static io.confluent.encryption.serializers.FieldSettings.consumer;
import static io.confluent.encryption.serializers.FieldSettings.producer;
import static io.confluent.encryption.serializers.FieldSettings.rule;
import static io.confluent.encryption.serializers.FieldSettings.rules;
import static io.confluent.encryption.serializers.FieldSettings.withPolicy;
import static io.confluent.encryption.serializers.KafkaClients.register;
import static io.confluent.encryption.serializers.KafkaClients.valueDeserializer;
import static io.confluent.encryption.serializers.KafkaClients.valueSerializer;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.avro.AvroSecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataPolicy;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataPolicyFactory;
import io.confluent.encryption.serializers.avro.SecuredKafkaAvroDeserializer;
import io.confluent.encryption.serializers.avro.SecuredKafkaAvroSerializer;
import io.confluent.encryption.serializers.json.SecuredKafkaJsonDeserializer;
import io.confluent.encryption.serializers.json.SecuredKafkaJsonSerializer;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.junit.jupiter.api.Test;

/** Each policy finds its rules in its own subject, and so secures its own field of a plain Avro record. */
class MetadataPoliciesTest {

    /**
     * Every field is a string, so each field's value can be looked for as plain text in the
     * serialized bytes.
     */
    private static final Schema PERSON = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Person\","
            + "\"namespace\":\"test.policies\",\"fields\":[{\"name\":\"a\",\"type\":\"string\"},"
            + "{\"name\":\"b\",\"type\":\"string\"},{\"name\":\"c\",\"type\":\"string\"},{\"name\":\"d\",\"type\":\"string\"}]}");

    static {
        // Each subject marks a different field, so the secured field shows which subject was used:
        // a for the topic, b for the full name test.policies.Person, c for person-rules, d for the
        // catalog.
        rules("policy-topic-metadata", rule("a", "\"encrypt\":" + ENCRYPT));
        rules("test.policies.Person-metadata", rule("b", "\"encrypt\":" + ENCRYPT));
        rules("person-rules", rule("c", "\"encrypt\":" + ENCRYPT));
        register("person-catalog", "{\"type\":\"record\",\"name\":\"catalog\",\"fields\":[],"
                + "\"catalog\":{\"d\":{\"encrypt\":" + ENCRYPT + "}}}");
    }

    /** Sends two records with the policy; returns the fields that were not clear on the wire. */
    private static Set<String> securedFields(String topic, Map<String, String> policy) {
        Map<String, Object> producer = producer(SecuredKafkaAvroSerializer.class);
        Map<String, Object> consumer = consumer(SecuredKafkaAvroDeserializer.class);
        // Both sides get the same policy keys, so the consumer finds the rules the same way the
        // producer does.
        producer.putAll(policy);
        consumer.putAll(policy);
        Serializer<Object> serializer = valueSerializer(producer);
        Deserializer<Object> deserializer = valueDeserializer(consumer);
        Set<String> secured = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            GenericRecord person = new GenericData.Record(PERSON);
            // Each value is field name, -value-, then topic, for example a-value-policy-topic,
            // which is unique within the bytes.
            PERSON.getFields().forEach(f -> person.put(f.name(), f.name() + "-value-" + topic));
            String before = person.toString();
            Headers headers = new RecordHeaders();
            byte[] wire = serializer.serialize(topic, headers, person);
            // ISO-8859-1 maps each byte to one char, so any bytes decode, and an ASCII value found
            // in the text was sent in clear.
            String text = new String(wire, StandardCharsets.ISO_8859_1);
            PERSON.getFields().stream().map(Schema.Field::name)
                    .filter(f -> !text.contains(f + "-value-" + topic)).forEach(secured::add);
            // The deserialized record must print the same as the original, so securing is fully
            // reversed.
            assertEquals(before, String.valueOf(deserializer.deserialize(topic, headers, wire)));
        }
        return secured;
    }

    /**
     * The optional name fills encryption.metadata.name, which the static and catalog policies
     * need: policy(X, "person-rules") gives both keys, policy(X) only the class.
     */
    private static Map<String, String> policy(String className, String... name) {
        return name.length == 0 ? Map.of("encryption.metadata.policy.class", className)
                : Map.of("encryption.metadata.policy.class", className, "encryption.metadata.name", name[0]);
    }

    @Test
    void eachPolicyDecidesWhichFieldIsSecured() {
        String impl = "io.confluent.encryption.common.encoding.fields.common.metadata.impl.";
        assertEquals(Set.of("a"), securedFields("policy-topic", policy(impl + "TopicNamePolicy")));
        assertEquals(Set.of("b"), securedFields("policy-record", policy(impl + "RecordNamePolicy")));
        assertEquals(Set.of("c"), securedFields("policy-static", policy(impl + "StaticNamePolicy", "person-rules")));
        assertEquals(Set.of("d"), securedFields("policy-catalog", policy("CatalogPolicy", "person-catalog")));
        // The no-op policy secures no field, so the set is empty.
        assertEquals(Set.of(), securedFields("policy-noop", policy(impl + "NoopMetadataPolicy")));
    }

    @Test
    void recordsAreReadWithTheRulesTheyWereWrittenWith() {
        // The first version encrypts a; after writing, the rules are replaced by a version that
        // encrypts b instead.
        rules("policy-versions-metadata", rule("a", "\"encrypt\":" + ENCRYPT));
        Serializer<Object> serializer = valueSerializer(withPolicy(producer(SecuredKafkaJsonSerializer.class)));
        Headers headers = new RecordHeaders();
        byte[] wire = serializer.serialize("policy-versions", headers, new HashMap<>(Map.of("a", "secret", "b", "clear")));
        rules("policy-versions-metadata", rule("b", "\"encrypt\":" + ENCRYPT));
        // The record still reads back as a=secret, b=clear, so decoding used the version it was
        // written with, not the latest one.
        assertEquals(Map.of("a", "secret", "b", "clear"), valueDeserializer(withPolicy(consumer(
                SecuredKafkaJsonDeserializer.class))).deserialize("policy-versions", headers, wire));
    }

    @Test
    void readingAnOlderVersionKeepsTheLatestRulesForWriting() {
        Map<String, Object> settings = withPolicy(producer(SecuredKafkaAvroSerializer.class));
        SecuredSchema person = new AvroSecuredSchema(PERSON);
        rules("policy-latest-metadata", rule("a", "\"encrypt\":" + ENCRYPT));
        Headers older = new RecordHeaders();
        MetadataPolicy writer = MetadataPolicyFactory.getPolicy(settings, getSchemaRegistryClient(settings));
        // Writes the headers of the version that marks a into older.
        writer.getMetadataProvider("policy-latest", "policy-latest-value", person).toHeader(older, false);
        rules("policy-latest-metadata", rule("b", "\"encrypt\":" + ENCRYPT));

        // A second policy, built after b's version was registered, gives the id that writing uses
        // at this point.
        MetadataPolicy policy = MetadataPolicyFactory.getPolicy(settings, getSchemaRegistryClient(settings));
        int latest = policy.getMetadataProvider("policy-latest", "policy-latest-value", person).getId();
        // Reading with the older headers must not change what the next call for writing returns,
        // so the id must match the one taken before the read.
        policy.getMetadataProvider("policy-latest", older, "policy-latest-value", person, false);
        assertEquals(latest, policy.getMetadataProvider("policy-latest", "policy-latest-value", person).getId());
    }
}
