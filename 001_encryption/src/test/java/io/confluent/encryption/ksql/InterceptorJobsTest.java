/*
 * Tests that EncryptInterceptor and DecryptInterceptor secure records when built from
 * interceptor.classes by Kafka's own ClientUtils and run through ProducerInterceptors and
 * ConsumerInterceptors, as a producer and a consumer would run them. send builds the producer
 * chain and returns what onSend produced. consume turns that sent record, headers included, into a
 * fetched ConsumerRecord and runs it through the consumer chain. Both sides take the same
 * settings() map, so the registry URL and the shift provider match. The cases cover raw byte keys
 * and values, an Avro value written by a plain KafkaAvroSerializer, recovery after a registry
 * outage, and a recursive JSON schema that passes through unchanged.
 */
package io.confluent.encryption.ksql;

import static io.confluent.encryption.serializers.KafkaClients.registryUrl;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.confluent.encryption.common.crypto.cipher.impl.ShiftCipherProvider;
import io.confluent.encryption.common.utils.SchemaRegistryUtils;
import io.confluent.kafka.schemaregistry.json.JsonSchema;
import io.confluent.kafka.schemaregistry.standin.SchemaRegistryServer;
import io.confluent.kafka.serializers.KafkaAvroSerializer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.kafka.clients.ClientUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerInterceptor;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.internals.ConsumerInterceptors;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.internals.ProducerInterceptors;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.record.TimestampType;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.jupiter.api.Test;

/** Interceptors built from {@code interceptor.classes} as KafkaProducer / KafkaConsumer build them. */
class InterceptorJobsTest {

    /**
     * Topic for every record here; with the Avro serializer's default subject naming, schemas land
     * under orders-value.
     */
    private static final String TOPIC = "orders";

    /**
     * Reads keyValues as alternating key and value, so settings("key", "7") adds one entry to the
     * two defaults. Later pairs replace the defaults, as the outage test does with
     * schema.registry.url. An odd count throws at keyValues[i + 1].
     */
    private static Map<String, Object> settings(String... keyValues) {
        Map<String, Object> props = new HashMap<>();
        props.put("schema.registry.url", registryUrl());
        props.put("shift.provider.class", ShiftCipherProvider.class.getName());
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    /**
     * Builds a fresh interceptor chain for each call and closes it afterwards. The serializer
     * classes are set only because ProducerConfig rejects a configuration without them.
     */
    private static ProducerRecord<byte[], byte[]> send(Map<String, Object> settings, byte[] key, byte[] value) {
        Map<String, Object> props = new HashMap<>(settings);
        props.put(ProducerConfig.INTERCEPTOR_CLASSES_CONFIG, EncryptInterceptor.class.getName());
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        // Creates and configures each class named in interceptor.classes from the client settings,
        // so the cipher settings reach EncryptInterceptor.
        List<ProducerInterceptor<byte[], byte[]>> list = ClientUtils.configuredInterceptors(
            new ProducerConfig(props), ProducerConfig.INTERCEPTOR_CLASSES_CONFIG, ProducerInterceptor.class);
        try (ProducerInterceptors<byte[], byte[]> interceptors = new ProducerInterceptors<>(list)) {
            // The partition is fixed at 0 so the record has the same shape that consume later
            // rebuilds.
            return interceptors.onSend(new ProducerRecord<>(TOPIC, 0, key, value));
        }
    }

    /**
     * Wraps a sent record as if it had been fetched from partition 0 at offset 0 and returns the
     * single record the consumer chain gives back.
     */
    private static ConsumerRecord<byte[], byte[]> consume(Map<String, Object> settings, ProducerRecord<byte[], byte[]> sent) {
        Map<String, Object> props = new HashMap<>(settings);
        props.put(ConsumerConfig.INTERCEPTOR_CLASSES_CONFIG, DecryptInterceptor.class.getName());
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        List<ConsumerInterceptor<byte[], byte[]>> list = ClientUtils.configuredInterceptors(
            new ConsumerConfig(props), ConsumerConfig.INTERCEPTOR_CLASSES_CONFIG, ConsumerInterceptor.class);
        // A null key gets serialized size -1, as a fetched record reports it. The value is taken
        // to be non-null. The sent headers are copied so anything the producer side added reaches
        // DecryptInterceptor.
        ConsumerRecord<byte[], byte[]> fetched = new ConsumerRecord<>(TOPIC, 0, 0L, 0L, TimestampType.CREATE_TIME,
            sent.key() == null ? -1 : sent.key().length, sent.value().length, sent.key(), sent.value(),
            sent.headers(), Optional.empty());
        TopicPartition partition = new TopicPartition(TOPIC, 0);
        try (ConsumerInterceptors<byte[], byte[]> interceptors = new ConsumerInterceptors<>(list)) {
            // onConsume returns new ConsumerRecords, and index 0 of the partition is the one
            // record put in.
            return interceptors.onConsume(new ConsumerRecords<>(Map.of(partition, List.of(fetched))))
                .records(partition).get(0);
        }
    }

    @Test
    void byteArrayKeyAndValueAreEncryptedOnSendAndDecryptedOnConsume() {
        // Two setting groups both name the shift provider: "key" with 7 and "key.key" with 3.
        Map<String, Object> settings = settings("key", "7", "key.provider.name", "shift",
            "key.key", "3", "key.key.provider.name", "shift");
        byte[] key = "customer-1".getBytes(StandardCharsets.UTF_8);
        byte[] value = "credit card 4111".getBytes(StandardCharsets.UTF_8);

        // Clones go in so the originals stay intact for the comparisons even if the interceptor
        // changes the arrays it is given.
        ProducerRecord<byte[], byte[]> sent = send(settings, key.clone(), value.clone());

        assertFalse(Arrays.equals(key, sent.key()));
        assertFalse(Arrays.equals(value, sent.value()));
        ConsumerRecord<byte[], byte[]> consumed = consume(settings, sent);
        assertArrayEquals(key, consumed.key());
        assertArrayEquals(value, consumed.value());
    }

    @Test
    void avroValueKeepsItsSchemaIdWithItsFieldEncrypted() {
        // Only ssn carries encrypt metadata (key 7, shift provider), so name must stay readable on
        // the wire.
        Schema schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Customer\",\"fields\":["
            + "{\"name\":\"ssn\",\"type\":\"string\",\"encrypt\":{\"key\":\"7\",\"key.provider.name\":\"shift\"}},"
            + "{\"name\":\"name\",\"type\":\"string\"}]}");
        GenericData.Record customer = new GenericData.Record(schema);
        customer.put("ssn", "123-45-6789");
        customer.put("name", "Ada");
        Map<String, Object> settings = settings();
        // A plain Confluent serializer produces the value, as ksqlDB would; it registers the
        // schema and prefixes the payload with magic byte and schema id.
        KafkaAvroSerializer ksqlSerializer = new KafkaAvroSerializer();
        ksqlSerializer.configure(settings, false);
        byte[] value = ksqlSerializer.serialize(TOPIC, customer);

        ProducerRecord<byte[], byte[]> sent = send(settings, null, value.clone());

        // The first five bytes are the magic byte and the 4-byte schema id; they must come through
        // the interceptor unchanged.
        assertArrayEquals(Arrays.copyOf(value, 5), Arrays.copyOf(sent.value(), 5));
        // Avro writes strings as raw UTF-8, so a text search finds any field left in clear.
        String wire = new String(sent.value(), StandardCharsets.UTF_8);
        assertFalse(wire.contains("123-45-6789"));
        assertTrue(wire.contains("Ada"));
        // Decrypting must restore the exact serialized bytes, not just equal field values.
        assertArrayEquals(value, consume(settings, sent).value());
    }

    /**
     * Single-field schema for the outage test, with ssn marked for the shift provider and key 7.
     */
    private static final Schema CUSTOMER = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Customer\","
        + "\"fields\":[{\"name\":\"ssn\",\"type\":\"string\",\"encrypt\":{\"key\":\"7\",\"key.provider.name\":\"shift\"}}]}");

    /**
     * Serializes a Customer through the registry named in settings; the outage test calls it
     * before and after the restart.
     */
    private static byte[] customer(Map<String, Object> settings) {
        GenericData.Record customer = new GenericData.Record(CUSTOMER);
        customer.put("ssn", "123-45-6789");
        KafkaAvroSerializer ksqlSerializer = new KafkaAvroSerializer();
        ksqlSerializer.configure(settings, false);
        return ksqlSerializer.serialize(TOPIC, customer);
    }

    @Test
    void avroValueIsSecuredOnceTheRegistryIsBackAfterAnOutage() throws Exception {
        // Port 0 picks a free port, and 147 reuses it so the URL already in settings stays valid.
        SchemaRegistryServer registry = SchemaRegistryServer.start(0);
        Map<String, Object> settings = settings("schema.registry.url", registry.url());
        byte[] value = customer(settings);
        // The registry is stopped after the value is serialized, so the interceptors are created
        // and first used while it is down.
        registry.close();
        Map<String, Object> props = new HashMap<>(settings);
        props.put(ProducerConfig.INTERCEPTOR_CLASSES_CONFIG, EncryptInterceptor.class.getName());
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        try (ProducerInterceptors<byte[], byte[]> interceptors = new ProducerInterceptors<>(ClientUtils.configuredInterceptors(
                new ProducerConfig(props), ProducerConfig.INTERCEPTOR_CLASSES_CONFIG, ProducerInterceptor.class))) {
            // Sent during the outage; the result is not checked.
            interceptors.onSend(new ProducerRecord<>(TOPIC, 0, null, value.clone()));
            registry = SchemaRegistryServer.start(registry.port());
            // Re-serializing against the restarted registry must give the same bytes, schema id
            // included.
            assertArrayEquals(value, customer(settings));
            // The same interceptor instance is used again, so this checks that it secures the
            // field once the registry answers.
            byte[] sent = interceptors.onSend(new ProducerRecord<>(TOPIC, 0, null, value.clone())).value();
            assertFalse(new String(sent, StandardCharsets.UTF_8).contains("123-45-6789"));
        } finally {
            // Closes whichever registry the variable holds: the restarted one when start at 147
            // succeeded.
            registry.close();
        }
    }

    @Test
    void jsonSchemaValueWithARecursiveSchemaPassesThrough() throws Exception {
        Map<String, Object> settings = settings();
        // Registers a schema whose next property refers back to the whole schema through "#".
        int id = SchemaRegistryUtils.getSchemaRegistryClient(settings).register("tree-value", new JsonSchema(
            "{\"type\":\"object\",\"title\":\"Node\",\"properties\":{\"name\":{\"type\":\"string\"},"
            + "\"next\":{\"$ref\":\"#\"}}}"));
        byte[] json = "{\"name\":\"root\",\"next\":{\"name\":\"leaf\"}}".getBytes(StandardCharsets.UTF_8);
        // Builds the wire format by hand: magic byte 0, the id as a big-endian int (ByteBuffer's
        // default order), then the JSON text; for example, a 40-byte JSON becomes 45 bytes.
        byte[] value = ByteBuffer.allocate(5 + json.length).put((byte) 0).putInt(id).put(json).array();

        // The value must come back byte for byte after encrypt and decrypt.
        assertArrayEquals(value, consume(settings, send(settings, null, value.clone())).value());
    }
}
