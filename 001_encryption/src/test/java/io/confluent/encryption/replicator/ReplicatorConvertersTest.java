/*
 * Tests replicator-style converters that receive raw byte[] values and headers through
 * fromConnectData, as a replicating source hands them over. settings prefixes every entry with
 * value.converter. as a Connect worker configuration would, and ConnectWorker.valueConverter
 * builds the converter from it. The cases cover an encrypt/decrypt round trip with and without
 * headers, an exchange converter that re-encrypts from a source key to a destination key, a
 * configuration subject picked per topic by a regex name resolver, tombstones passing through, and
 * a JSON Schema Struct whose registered rule field is encrypted.
 */
package io.confluent.encryption.replicator;

import static io.confluent.encryption.connect.ConnectWorker.valueConverter;
import static io.confluent.encryption.serializers.KafkaClients.register;
import static io.confluent.encryption.serializers.KafkaClients.registryUrl;
import static io.confluent.encryption.serializers.KafkaClients.valueDeserializer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.confluent.encryption.common.dynamic.exceptions.NameResolvingException;
import io.confluent.encryption.serializers.common.SecuredByteArrayDeserializer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.storage.Converter;
import org.junit.jupiter.api.Test;

/**
 * Replicator-style converters handed byte[] values with headers, as a replicating source does;
 * a per-topic configuration picked by {@code encryption.configuration.name=${resolve}}.
 */
class ReplicatorConvertersTest {

    /**
     * The provider class is given by name, because converter settings are string maps.
     */
    private static final String SHIFT = "io.confluent.encryption.common.crypto.cipher.impl.ShiftCipherProvider";
    /**
     * Shared input; each use passes a clone so a converter cannot change the reference bytes.
     */
    private static final byte[] VALUE = "replicated value".getBytes(StandardCharsets.UTF_8);

    /**
     * Every pair gets the value.converter. prefix, so settings(c, "key", "7") yields
     * value.converter.key=7 beside the converter class and the shift provider class.
     */
    private static Map<String, String> settings(String converter, String... keyValues) {
        Map<String, String> props = new HashMap<>();
        props.put("value.converter", "io.confluent.encryption.replicator." + converter);
        props.put("value.converter.shift.provider.class", SHIFT);
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put("value.converter." + keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    /**
     * keyed(c, "src.", "7") gives value.converter.src.key=7 and
     * value.converter.src.key.provider.name=shift; an empty prefix configures the plain key.
     */
    private static Map<String, String> keyed(String converter, String prefix, String key) {
        return settings(converter, prefix + "key", key, prefix + "key.provider.name", "shift");
    }

    /**
     * Hands raw bytes with BYTES_SCHEMA and returns the bytes the converter writes.
     */
    private static byte[] copy(Converter converter, String topic, Headers headers, byte[] value) {
        return converter.fromConnectData(topic, headers, Schema.BYTES_SCHEMA, value);
    }

    @Test
    void encryptThenDecryptGivesTheBytesBack() {
        Converter encrypt = valueConverter(keyed("encrypt.SecuredByteArrayConverter", "", "7"));
        Converter decrypt = valueConverter(keyed("decrypt.SecuredByteArrayConverter", "", "7"));
        // Both directions share this headers object, so whatever the encryptor adds is visible to
        // the decryptor.
        Headers headers = new RecordHeaders();
        byte[] wire = copy(encrypt, "orders", headers, VALUE.clone());
        assertFalse(Arrays.equals(VALUE, wire));
        assertArrayEquals(VALUE, copy(decrypt, "orders", headers, wire));
        // a host without headers: the encryption headers travel in the payload
        byte[] packed = encrypt.fromConnectData("orders", Schema.BYTES_SCHEMA, VALUE.clone());
        assertArrayEquals(VALUE, decrypt.fromConnectData("orders", Schema.BYTES_SCHEMA, packed));
    }

    @Test
    void exchangeReEncryptsForAConsumerHoldingOnlyTheDestinationKey() {
        Headers headers = new RecordHeaders();
        // Encrypts with key 7; the headers it fills are reused by the exchange and the consumer.
        byte[] wire = copy(valueConverter(keyed("encrypt.SecuredByteArrayConverter", "", "7")), "orders", headers, VALUE.clone());
        Map<String, String> exchange = keyed("exchange.SecuredByteArrayConverter", "src.", "7");
        // Merges source key 7 and destination key 9 into one map; the shared converter and
        // provider entries have the same values, so putAll loses nothing.
        exchange.putAll(keyed("exchange.SecuredByteArrayConverter", "dst.", "9"));
        byte[] rekeyed = copy(valueConverter(exchange), "orders", headers, wire);

        // The consumer knows only key 9, so it can read the value only if the exchange
        // re-encrypted it with the destination key.
        Map<String, Object> consumer = new HashMap<>(Map.of("value.deserializer", SecuredByteArrayDeserializer.class.getName(),
            "value.deserializer.key", "9", "value.deserializer.key.provider.name", "shift", "shift.provider.class", SHIFT));
        Deserializer<byte[]> deserializer = valueDeserializer(consumer);
        // The consumer reads with the headers the exchange converter was given.
        assertArrayEquals(VALUE, deserializer.deserialize("orders", headers, rekeyed));
    }

    @Test
    void resolvedConfigurationNamePicksTheTopicsSubject() {
        // Registers an Avro subject per region whose configuration property carries that region's
        // key: 7 for eu, 9 for us.
        for (String region : new String[]{"eu", "us"}) {
            register(region + "-config", "{\"type\":\"record\",\"name\":\"cfg\",\"fields\":[],\"configuration\":{\"key\":\""
                + ("eu".equals(region) ? "7" : "9") + "\",\"key.provider.name\":\"shift\",\"shift.provider.class\":\"" + SHIFT + "\"}}");
        }
        // ${resolve} makes the configuration subject depend on the topic: a topic matching eu-.*
        // resolves to eu-config, and one matching us-.* to us-config.
        Converter encrypt = valueConverter(settings("encrypt.SecuredByteArrayConverter",
            "schema.registry.url", registryUrl(),
            "encryption.configuration.name", "${resolve}",
            "defaultnameresolver.resolver.class", "RegexNameResolver",
            "defaultnameresolver.values", "eu,us",
            "defaultnameresolver.eu.regex", "eu-.*", "defaultnameresolver.eu.value", "eu-config",
            "defaultnameresolver.us.regex", "us-.*", "defaultnameresolver.us.value", "us-config"));
        // Each pair is a topic and the key it should resolve to; eu-invoices checks that the regex
        // covers more than one topic.
        for (String[] topicKey : new String[][]{{"eu-orders", "7"}, {"us-orders", "9"}, {"eu-invoices", "7"}}) {
            Headers headers = new RecordHeaders();
            byte[] wire = copy(encrypt, topicKey[0], headers, VALUE.clone());
            // A decryptor holding only the expected key proves which configuration the encryptor
            // picked.
            Converter decrypt = valueConverter(keyed("decrypt.SecuredByteArrayConverter", "", topicKey[1]));
            assertArrayEquals(VALUE, copy(decrypt, topicKey[0], headers, wire));
        }
        // apac-orders matches neither regex, so the resolver throws NameResolvingException instead
        // of picking a configuration.
        assertThrows(NameResolvingException.class, () -> copy(encrypt, "apac-orders", new RecordHeaders(), VALUE.clone()));
    }

    @Test
    void exchangePassesATombstoneOn() {
        Map<String, String> exchange = keyed("exchange.SecuredByteArrayConverter", "src.", "7");
        exchange.putAll(keyed("exchange.SecuredByteArrayConverter", "dst.", "9"));
        Converter converter = valueConverter(exchange);
        // A null value is a tombstone: the exchange converter must return null rather than fail,
        // with both the required and the optional bytes schema.
        assertNull(copy(converter, "orders", new RecordHeaders(), null));
        assertNull(converter.fromConnectData("orders", Schema.OPTIONAL_BYTES_SCHEMA, null));
    }

    @Test
    void jsonSchemaStructIsCopiedWithItsRuleFieldEncrypted() {
        // The rules subject marks ssn for encryption with key 7; name has no rule.
        register("replica-json-rules", "{\"type\":\"record\",\"name\":\"rules\",\"fields\":[{\"name\":\"ssn\",\"type\":\"string\","
            + "\"field.type\":\"string\",\"encrypt\":{\"key\":\"7\",\"key.provider.name\":\"shift\"}}]}");
        // StaticNamePolicy takes the rules from the subject named in encryption.metadata.name,
        // here replica-json-rules, whatever the topic.
        String[] rules = {"schema.registry.url", registryUrl(), "encryption.metadata.name", "replica-json-rules",
            "encryption.metadata.policy.class", "io.confluent.encryption.common.encoding.fields.common.metadata.impl.StaticNamePolicy"};
        Schema schema = SchemaBuilder.struct().name("Customer")
            .field("ssn", Schema.STRING_SCHEMA).field("name", Schema.STRING_SCHEMA).build();
        Struct customer = new Struct(schema).put("ssn", "123-45-6789").put("name", "Ada");
        Headers headers = new RecordHeaders();
        // Encrypts a Connect Struct with the JSON Schema converter; the result must not contain
        // the ssn in clear.
        byte[] wire = valueConverter(settings("encrypt.SecuredJSONSchemaConverter", rules))
            .fromConnectData("replica-json", headers, schema, customer);
        assertFalse(new String(wire, StandardCharsets.UTF_8).contains("123-45-6789"));
        // Structs are compared by toString after decrypting back to Connect data with the same
        // headers.
        assertEquals(customer.toString(), valueConverter(settings("decrypt.SecuredJSONSchemaConverter", rules))
            .toConnectData("replica-json", headers, wire).value().toString());
    }
}
