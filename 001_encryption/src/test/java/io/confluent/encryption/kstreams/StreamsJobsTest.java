/*
 * Runs a small Kafka Streams topology in TopologyTestDriver with a secured default value serde and
 * checks that both the output topic and the state store go through it. runTopology reads a string,
 * maps it to the value under test, materializes it in an in-memory store and writes it to "out"
 * with the default serdes. It then checks that the output bytes contain the value neither plainly
 * nor in Base64, and that a separately configured serde and the store both read back the mapped
 * value. One test secures a string with key 7 through prefixed serde settings, the other an Avro
 * record whose ssn field is marked in its schema.
 */
package io.confluent.encryption.kstreams;

import static io.confluent.encryption.serializers.KafkaClients.registryUrl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.confluent.encryption.common.crypto.cipher.impl.ShiftCipherProvider;
import io.confluent.encryption.serializers.avro.SecuredAvroSerde;
import io.confluent.encryption.serializers.common.SecuredStringSerde;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.function.Function;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.TopologyTestDriver;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.state.Stores;
import org.apache.kafka.streams.test.TestRecord;
import org.junit.jupiter.api.Test;

/**
 * A topology run by TopologyTestDriver with a secured {@code default.value.serde} for its
 * output topic and state store.
 */
class StreamsJobsTest {

    /**
     * The ssn field carries encrypt metadata with key 7 and the shift provider.
     */
    private static final Schema CUSTOMER = new Schema.Parser().parse(
        "{\"type\":\"record\",\"name\":\"Customer\",\"fields\":[{\"name\":\"ssn\",\"type\":\"string\","
            + "\"encrypt\":{\"key\":\"7\",\"key.provider.name\":\"shift\"}}]}");

    /**
     * Pipes plain {@code value} into a topology that maps it, keeps it in a store and writes it out
     * with the default value serde; checks the output bytes and what the serde and the store read.
     */
    private static void runTopology(Properties props, Serde<Object> serde, String value, Function<String, Object> map) {
        // StreamsConfig requires an application id and bootstrap servers; the test driver never
        // connects to the address.
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, "secured-app");
        props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092");
        props.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.StringSerde.class.getName());
        props.put("shift.provider.class", ShiftCipherProvider.class.getName());
        StreamsBuilder builder = new StreamsBuilder();
        // Only the source has explicit serdes, so the store and the "out" sink both use the
        // default value serde under test.
        builder.stream("in", Consumed.with(Serdes.String(), Serdes.String()))
            .mapValues(map::apply)
            .toTable(Materialized.as(Stores.inMemoryKeyValueStore("store")))
            .toStream().to("out");
        try (TopologyTestDriver driver = new TopologyTestDriver(builder.build(), props)) {
            // Piping one record is enough: each step runs synchronously inside the driver.
            driver.createInputTopic("in", new StringSerializer(), new StringSerializer()).pipeInput("k", value);
            // Output is read as raw bytes so the test can inspect what would be written to the
            // topic.
            TestRecord<String, byte[]> out = driver
                .createOutputTopic("out", Serdes.String().deserializer(), new ByteArrayDeserializer()).readRecord();

            String wire = new String(out.value(), StandardCharsets.UTF_8);
            // Catches a value left in clear or only Base64-encoded; getBytes uses the platform
            // charset, which covers these ASCII inputs.
            assertFalse(wire.contains(value) || wire.contains(Base64.getEncoder().encodeToString(value.getBytes())));
            // The serde gets the same properties the topology used, including the
            // default.value.serde-prefixed key settings.
            serde.configure(Utils.propsToMap(props), false);
            // The record's headers are passed with the bytes, since the serde may read them.
            Object read = serde.deserializer().deserialize("out", out.headers(), out.value());
            // String.valueOf lets a String and a GenericRecord be compared by their text.
            assertEquals(String.valueOf(map.apply(value)), String.valueOf(read));
            // Reading the store goes through the default value serde, so a match means the stored
            // bytes decrypt as well.
            assertEquals(String.valueOf(map.apply(value)), String.valueOf(driver.getKeyValueStore("store").get("k")));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void securedStringSerdeEncryptsOutputAndStateStore() {
        Properties props = new Properties();
        props.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, SecuredStringSerde.class.getName());
        props.put("default.value.serde.key", "7");
        props.put("default.value.serde.key.provider.name", "shift");
        // The double cast turns a typed serde into Serde<Object>, since Java generics are
        // invariant.
        runTopology(props, (Serde<Object>) (Serde<?>) new SecuredStringSerde(), "card 4111", v -> v);
    }

    @Test
    void securedAvroSerdeEncryptsTheMarkedField() {
        Properties props = new Properties();
        props.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, SecuredAvroSerde.class.getName());
        props.put("schema.registry.url", registryUrl());
        // The mapper turns the piped ssn string into a Customer record, so the Avro serde sees a
        // record.
        runTopology(props, new SecuredAvroSerde(), "123-45-6789", ssn -> {
            GenericData.Record customer = new GenericData.Record(CUSTOMER);
            customer.put("ssn", ssn);
            return customer;
        });
    }
}
