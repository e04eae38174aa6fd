/*
 * Tests that a field listed under a classification in the metadata rules takes the rule registered
 * for that classification in the classes subject. PII encrypts, and its sub-classification SSN,
 * addressed as PII/SSN, tokenizes with a regex mask instead. Producer and consumer get the same
 * classification subject and mask token provider on top of the usual field policy.
 */
package io.confluent.encryption.common.encoding.fields.common.classifications.impl;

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
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import io.confluent.encryption.serializers.json.SecuredKafkaJsonDeserializer;
import io.confluent.encryption.serializers.json.SecuredKafkaJsonSerializer;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.junit.jupiter.api.Test;

/** A field naming a classification gets its rule; a sub-classification's tokenize replaces encrypt. */
class ClassificationsTest {

    /**
     * Writes the classification subject name into the map that withPolicy returns, then adds the
     * token provider named mask to settings itself.
     */
    private static Map<String, Object> classified(Map<String, Object> settings) {
        withPolicy(settings).put("encryption.classifications.name", "classes");
        settings.putAll(Map.of("tokenization.provider.name", "mask", "mask.provider.class", "MaskingTokenProvider"));
        return settings;
    }

    @Test
    void fieldsTakeTheRulesOfTheirClassifications() {
        // The regex keeps the last four digits as group 1, so 123-45-6789 becomes ***-**-6789;
        // Java and JSON escaping together need four backslashes for each \d.
        register("classes", "{\"type\":\"record\",\"name\":\"classes\",\"fields\":[],\"classifications\":{\"PII\":{"
                + "\"encrypt\":" + ENCRYPT + ",\"classifications\":{\"SSN\":{\"tokenize\":{\"generator.class\":"
                + "\"RegexMaskGenerator\",\"regex\":\"\\\\d{3}-\\\\d{2}-(\\\\d{4})\",\"replacement\":\"***-**-$1\"}}}}}}");
        // email is PII, ssn is PII/SSN, and name has no rule, so it passes through in clear.
        rules("classified-metadata", rule("email", "\"classifications\":[\"PII\"]"),
                rule("ssn", "\"classifications\":[\"PII/SSN\"]"));
        Serializer<Object> serializer = valueSerializer(classified(producer(SecuredKafkaJsonSerializer.class)));
        Deserializer<Object> deserializer = valueDeserializer(classified(consumer(SecuredKafkaJsonDeserializer.class)));
        for (String user : new String[]{"ann", "bob"}) {
            Headers headers = new RecordHeaders();
            byte[] wire = serializer.serialize("classified", headers,
                    new HashMap<>(Map.of("email", user + "@example.com", "ssn", "123-45-6789", "name", user)));
            // email is encrypted, so its text must not be readable on the wire.
            assertFalse(new String(wire, StandardCharsets.UTF_8).contains(user + "@example.com"));
            // The mask is not reversed on reading: ssn comes back as ***-**-6789, while email
            // decrypts to the original.
            assertEquals(Map.of("email", user + "@example.com", "ssn", "***-**-6789", "name", user),
                    deserializer.deserialize("classified", headers, wire));
        }
    }
}
