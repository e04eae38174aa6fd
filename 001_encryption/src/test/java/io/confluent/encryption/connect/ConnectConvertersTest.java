/*
 * Round-trips values through each secured Connect converter, created the way a worker creates them
 * from value.converter settings. The string, byte array and JSON converters secure the whole
 * payload with one key from a shift provider. The JSON Schema and Avro converters read field rules
 * from the customer-rules subject through StaticNamePolicy and encrypt only ssn. The last tests
 * use field.path rules on a nested Order to check that a path secures every string under a struct
 * or map, that an absent path is skipped, and that an immutable value is left as it was.
 */
package io.confluent.encryption.connect;

import static io.confluent.encryption.connect.ConnectWorker.valueConverter;
import static io.confluent.encryption.serializers.KafkaClients.register;
import static io.confluent.encryption.serializers.KafkaClients.registryUrl;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.storage.Converter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each Connect converter created as the worker does, from {@code value.converter.*} settings.
 */
class ConnectConvertersTest {

    private static final Schema CUSTOMER = SchemaBuilder.struct().name("Customer")
        .field("ssn", Schema.STRING_SCHEMA).field("name", Schema.STRING_SCHEMA).build();

    /**
     * The rule encrypts ssn with key 7 from the shift provider, and name has no rule.
     */
    @BeforeAll
    static void registerRules() {
        // field rules for the Struct, read through StaticNamePolicy
        register("customer-rules", "{\"type\":\"record\",\"name\":\"rules\",\"fields\":[{\"name\":\"ssn\",\"type\":\"string\","
            + "\"field.type\":\"string\",\"encrypt\":{\"key\":\"7\",\"key.provider.name\":\"shift\"}}]}");
    }

    /**
     * With payloadKey the whole value uses key 7 from the shift provider; without it the converter
     * reads rules from the registry subject customer-rules instead.
     */
    private static Map<String, String> settings(Class<? extends Converter> converter, boolean payloadKey) {
        Map<String, String> props = new HashMap<>();
        props.put("value.converter", converter.getName());
        // The shift provider is set in both modes because both the payload key and the registry
        // rule name it.
        props.put("value.converter.shift.provider.class", "io.confluent.encryption.common.crypto.cipher.impl.ShiftCipherProvider");
        if (payloadKey) {
            props.put("value.converter.key", "7");
            props.put("value.converter.key.provider.name", "shift");
        } else {
            props.put("value.converter.schema.registry.url", registryUrl());
            props.put("value.converter.encryption.metadata.policy.class",
                "io.confluent.encryption.common.encoding.fields.common.metadata.impl.StaticNamePolicy");
            props.put("value.converter.encryption.metadata.name", "customer-rules");
        }
        return props;
    }

    private static SchemaAndValue roundTrip(Class<? extends Converter> cls, boolean payloadKey, Schema schema,
                                            Object value, String hidden) {
        // A second converter reads the bytes back, so only the headers carry anything from writing
        // to reading.
        Converter converter = valueConverter(settings(cls, payloadKey));
        Headers headers = new RecordHeaders();
        byte[] wire = converter.fromConnectData("customers", headers, schema, value);
        // hidden is text that must not be on the wire: part of the whole value for payload keys,
        // the ssn prefix for rule-based converters.
        assertFalse(new String(wire, StandardCharsets.ISO_8859_1).contains(hidden));
        return valueConverter(settings(cls, payloadKey)).toConnectData("customers", headers, wire);
    }

    @Test
    void string() {
        assertEquals("secret text", roundTrip(SecuredStringConverter.class, true, Schema.STRING_SCHEMA,
            "secret text", "secret").value());
    }

    @Test
    void byteArray() {
        byte[] bytes = "secret bytes".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(bytes, (byte[]) roundTrip(SecuredByteArrayConverter.class, true, Schema.BYTES_SCHEMA,
            bytes, "secret").value());
    }

    /** A fresh Struct each time: field encryption works in place unless encryption.value.immutable. */
    private static Struct customer() {
        return new Struct(CUSTOMER).put("ssn", "123-45-6789").put("name", "Ada");
    }

    /** Compares the fields only: the Avro path hands back a schema carrying the registry version. */
    private static void assertCustomer(SchemaAndValue read) {
        assertEquals(customer().toString(), read.value().toString());
    }

    @Test
    void json() {
        // The payload key hides the whole Struct, so even the name Ada is absent from the wire.
        assertCustomer(roundTrip(SecuredJsonConverter.class, true, CUSTOMER, customer(), "Ada"));
    }

    @Test
    void jsonSchemaEncryptsTheRuleField() {
        // Only ssn has a rule, so the check looks for its 123-45 prefix; name stays in clear.
        assertCustomer(roundTrip(SecuredJsonSchemaConverter.class, false, CUSTOMER, customer(), "123-45"));
    }

    @Test
    void avroEncryptsTheRuleField() {
        assertCustomer(roundTrip(SecuredAvroConverter.class, false, CUSTOMER, customer(), "123-45"));
    }

    private static final Schema GEO = SchemaBuilder.struct().name("Geo").field("lat", Schema.STRING_SCHEMA).build();
    private static final Schema ADDRESS = SchemaBuilder.struct().name("Address")
        .field("street", Schema.STRING_SCHEMA).field("geo", GEO).build();
    /**
     * Address appears twice, once as a direct struct and once as a map value under contacts, and
     * each holds a Geo struct.
     */
    private static final Schema ORDER = SchemaBuilder.struct().name("Order").field("address", ADDRESS)
        .field("contacts", SchemaBuilder.map(Schema.STRING_SCHEMA, ADDRESS).build()).build();

    private static Struct address(String street, String lat) {
        return new Struct(ADDRESS).put("street", street).put("geo", new Struct(GEO).put("lat", lat));
    }

    private static Struct order() {
        return new Struct(ORDER).put("address", address("Main St 1", "48.85"))
            .put("contacts", new HashMap<>(Map.of("home", address("Elm St 2", "51.50"))));
    }

    /**
     * Secures an immutable order with one rule per {@code field.path}: every string under each path is
     * hidden, the order itself stays as it was, and the order is read back.
     */
    private static void assertJsonPathsHideTheOrder(String subject, String... paths) {
        // Each path becomes a string rule named by the path without slashes: /address gives
        // address, //contacts gives contacts.
        StringBuilder rules = new StringBuilder();
        for (String path : paths) {
            rules.append(rules.length() == 0 ? "" : ",").append("{\"name\":\"").append(path.replace("/", ""))
                .append("\",\"type\":\"string\",\"field.type\":\"string\",\"field.path\":\"").append(path)
                .append("\",\"encrypt\":{\"key\":\"7\",\"key.provider.name\":\"shift\"}}");
        }
        register(subject, "{\"type\":\"record\",\"name\":\"rules\",\"fields\":[" + rules + "]}");
        Map<String, String> props = settings(SecuredJsonConverter.class, false);
        props.put("value.converter.encryption.metadata.name", subject);
        // With immutable set, field encryption does not work in place, so the order passed in can
        // be checked afterwards.
        props.put("value.converter.encryption.value.immutable", "true");
        Struct order = order();
        Headers headers = new RecordHeaders();
        byte[] wire = valueConverter(props).fromConnectData("orders", headers, ORDER, order);
        // All four strings, including those in the nested Geo structs and in the map value, must
        // be hidden.
        for (String hidden : List.of("Main St", "48.85", "Elm St", "51.50")) {
            assertFalse(new String(wire, StandardCharsets.ISO_8859_1).contains(hidden), hidden);
        }
        // The written order must still print the same as a freshly built one.
        assertEquals(order().toString(), order.toString());
        assertEquals(order().toString(), valueConverter(props).toConnectData("orders", headers, wire).value().toString());
    }

    @Test
    void jsonPathsSecureWholeStructsAndSkipAbsentFields() {
        // /fax names no field of Order; the round trip still succeeds with it in the rules.
        assertJsonPathsHideTheOrder("order-path-rules", "/address", "/contacts", "/fax");
    }

    @Test
    void jsonRecursiveNamesSecureEverythingUnderTheMatch() {
        // The // form matches the name at any depth and hides the same strings as the explicit
        // paths.
        assertJsonPathsHideTheOrder("order-recursive-rules", "//address", "//contacts");
    }
}
