package io.confluent.encryption.connect;

import static io.confluent.encryption.connect.ConnectWorker.valueConverter;
import static io.confluent.encryption.serializers.KafkaClients.register;
import static io.confluent.encryption.serializers.KafkaClients.registryUrl;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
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
 * J11: each Connect converter created as the worker does, from {@code value.converter.*} settings.
 */
class ConnectConvertersTest {

    private static final Schema CUSTOMER = SchemaBuilder.struct().name("Customer")
        .field("ssn", Schema.STRING_SCHEMA).field("name", Schema.STRING_SCHEMA).build();

    @BeforeAll
    static void registerRules() {
        // field rules for the Struct, read through StaticNamePolicy
        register("customer-rules", "{\"type\":\"record\",\"name\":\"rules\",\"fields\":[{\"name\":\"ssn\",\"type\":\"string\","
            + "\"field.type\":\"string\",\"encrypt\":{\"key\":\"7\",\"key.provider.name\":\"shift\"}}]}");
    }

    private static Map<String, String> settings(Class<? extends Converter> converter, boolean payloadKey) {
        Map<String, String> props = new HashMap<>();
        props.put("value.converter", converter.getName());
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
        Converter converter = valueConverter(settings(cls, payloadKey));
        Headers headers = new RecordHeaders();
        byte[] wire = converter.fromConnectData("customers", headers, schema, value);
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
        assertCustomer(roundTrip(SecuredJsonConverter.class, true, CUSTOMER, customer(), "Ada"));
    }

    @Test
    void jsonSchemaEncryptsTheRuleField() {
        assertCustomer(roundTrip(SecuredJsonSchemaConverter.class, false, CUSTOMER, customer(), "123-45"));
    }

    @Test
    void avroEncryptsTheRuleField() {
        assertCustomer(roundTrip(SecuredAvroConverter.class, false, CUSTOMER, customer(), "123-45"));
    }
}
