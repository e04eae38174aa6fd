/*
 * Tokenizes the ssn field of JSON map records and reports, for each value, what the wire JSON held
 * and what the consumer returned. send registers the rule, adds the tokenization provider settings
 * to both clients and serializes two card-like values. The tests then check a one-way regex mask
 * and a format-keeping token that detokenizes through SharedStore. SharedStore keeps its maps
 * static, so separate producer and consumer instances created from the class name see the same
 * pairs.
 */
package io.confluent.encryption.serializers.json;

import static io.confluent.encryption.serializers.FieldSettings.consumer;
import static io.confluent.encryption.serializers.FieldSettings.producer;
import static io.confluent.encryption.serializers.FieldSettings.rule;
import static io.confluent.encryption.serializers.FieldSettings.rules;
import static io.confluent.encryption.serializers.FieldSettings.withPolicy;
import static io.confluent.encryption.serializers.KafkaClients.valueDeserializer;
import static io.confluent.encryption.serializers.KafkaClients.valueSerializer;
import static io.confluent.encryption.serializers.json.JsonFieldJobsTest.customer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.encryption.common.tokenization.repository.TokenRepository;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.junit.jupiter.api.Test;

class TokenizationFieldJobsTest {

    /** The user's token store, shared by producer and consumer. */
    public static class SharedStore implements TokenRepository {
        /**
         * VALUES maps token to value and TOKENS maps value to token. ConcurrentHashMap refuses
         * null keys and values, and nothing here removes entries, so pairs stay for the life of
         * the JVM.
         */
        private static final Map<String, String> VALUES = new ConcurrentHashMap<>();
        private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

        @Override
        public String putTokenValuePair(String token, String value, Map<String, Object> properties) {
            // Records the pair in both directions and returns the given token; a later put for the
            // same value replaces its token in TOKENS.
            VALUES.put(token, value);
            TOKENS.put(value, token);
            return token;
        }

        @Override
        public String getValueForToken(String token, Map<String, Object> properties) {
            // Returns null for a token that was never stored.
            return VALUES.get(token);
        }

        @Override
        public String getTokenForValue(String value, Map<String, Object> properties) {
            return TOKENS.get(value);
        }
    }

    /** Sends two values in field ssn through producer and consumer; returns {on the wire, consumed} per value. */
    private static String[][] send(String topic, String rule, Map<String, String> provider) {
        // The rule is stored under the topic name followed by -metadata, as in the other field
        // tests.
        rules(topic + "-metadata", rule("ssn", rule));
        Map<String, Object> producer = withPolicy(producer(SecuredKafkaJsonSerializer.class));
        Map<String, Object> consumer = withPolicy(consumer(SecuredKafkaJsonDeserializer.class));
        // The provider settings go into both maps, so the consumer builds the same tokenization
        // provider as the producer.
        producer.putAll(provider);
        consumer.putAll(provider);
        Serializer<Object> serializer = valueSerializer(producer);
        Deserializer<Object> deserializer = valueDeserializer(consumer);
        // The first value is 16 plain digits; the second has dashes, so the mask regex does not
        // match it, and the vault-less test checks that the dash layout is kept.
        String[] values = {"1234567890123456", "4111-1111-1111-1111"};
        String[][] seen = new String[values.length][];
        for (int i = 0; i < values.length; i++) {
            Headers headers = new RecordHeaders();
            byte[] wire = serializer.serialize(topic, headers, customer(values[i], "Ann"));
            try {
                // readTree parses the wire bytes as plain JSON, so seen[i][0] is the ssn as stored
                // on the topic and seen[i][1] is the ssn after deserializing with the same
                // headers.
                seen[i] = new String[]{new ObjectMapper().readTree(wire).get("ssn").asText(),
                    (String) ((Map<?, ?>) deserializer.deserialize(topic, headers, wire)).get("ssn")};
            } catch (java.io.IOException e) {
                // Bytes that don't parse as JSON are reported with the wire decoded as UTF-8 in
                // the message.
                throw new IllegalStateException(new String(wire, StandardCharsets.UTF_8), e);
            }
        }
        return seen;
    }

    @Test
    void regexMaskIsOneWay() {
        // The regex keeps the first and last four of sixteen digits: 1234567890123456 gives groups
        // 1234 and 3456 and becomes 1234********3456. The consumer gets the masked text back,
        // because a mask cannot be reversed.
        String[][] seen = send("tokens-mask", "\"tokenize\":{\"generator.class\":\"RegexMaskGenerator\","
                + "\"regex\":\"(\\\\d{4})\\\\d{8}(\\\\d{4})\",\"replacement\":\"$1********$2\"}",
                Map.of("tokenization.provider.name", "mask", "mask.provider.class", "MaskingTokenProvider"));
        assertEquals("1234********3456", seen[0][0]);
        assertEquals("1234********3456", seen[0][1]);
        assertEquals("4111-1111-1111-1111", seen[1][1], "no match, no mask");
    }

    @Test
    void vaultLessTokenKeepsTheFormatAndDetokenizes() {
        // tokenize true uses the configured provider, VaultLessTokenProvider registered as vault,
        // which keeps its pairs in the repository named store, backed by SharedStore.
        String[][] seen = send("tokens-vaultless", "\"tokenize\":true",
                Map.of("tokenization.provider.name", "vault", "vault.provider.class", "VaultLessTokenProvider",
                        "vault.repository.name", "store", "store.repository.class", SharedStore.class.getName()));
        // Each token must keep its input's shape: 16 digits stay 16 digits, and the dashed form
        // keeps its dashes in the same places while its digits differ from the original.
        assertTrue(seen[0][0].matches("\\d{16}"), seen[0][0]);
        assertTrue(seen[1][0].matches("\\d{4}-\\d{4}-\\d{4}-\\d{4}"), seen[1][0]);
        assertNotEquals("4111-1111-1111-1111", seen[1][0]);
        // The consumer must get both original values back from their tokens.
        assertEquals("1234567890123456", seen[0][1]);
        assertEquals("4111-1111-1111-1111", seen[1][1]);
    }
}
