/*
 * Round-trips Avro values through the secured generic, specific and reflection serializers and
 * deserializers using the FieldSettings producer and consumer settings. Fields carry encryption
 * metadata in the schema, or through AvroMeta on a reflected POJO, and roundTrip checks that the
 * chosen secrets are absent from the wire and come back unchanged. The cases also cover the
 * registered schema staying as written, union branches inside arrays and maps (including null and
 * plain string elements), and a sliced ByteBuffer whose backing array holds bytes outside the
 * slice.
 */
package io.confluent.encryption.serializers.avro;

import static io.confluent.encryption.serializers.FieldSettings.ENCRYPT;
import static io.confluent.encryption.serializers.FieldSettings.consumer;
import static io.confluent.encryption.serializers.FieldSettings.producer;
import static io.confluent.encryption.serializers.FieldSettings.roundTrip;
import static io.confluent.encryption.serializers.KafkaClients.registryUrl;
import static io.confluent.encryption.serializers.KafkaClients.valueDeserializer;
import static io.confluent.encryption.serializers.KafkaClients.valueSerializer;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.confluent.encryption.common.utils.SchemaRegistryUtils;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.reflect.AvroMeta;
import org.junit.jupiter.api.Test;

class AvroFieldJobsTest {

    /**
     * ssn (string) and photo (bytes) carry the ENCRYPT metadata, so both string and bytes
     * encryption run; name stays plain.
     */
    static final Schema CUSTOMER = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Customer\","
            + "\"namespace\":\"io.confluent.encryption.serializers.avro\",\"fields\":["
            + "{\"name\":\"ssn\",\"type\":\"string\",\"encrypt\":" + ENCRYPT + "},"
            + "{\"name\":\"photo\",\"type\":\"bytes\",\"encrypt\":" + ENCRYPT + "},"
            + "{\"name\":\"name\",\"type\":\"string\"}]}");

    /**
     * photo holds the UTF-8 bytes of "photo of " plus the name, so each record's photo secret is
     * distinct.
     */
    private static GenericRecord customer(String ssn, String name) {
        GenericRecord record = new GenericData.Record(CUSTOMER);
        record.put("ssn", ssn);
        record.put("photo", ByteBuffer.wrap(("photo of " + name).getBytes(StandardCharsets.UTF_8)));
        record.put("name", name);
        return record;
    }

    @Test
    void genericRecordFieldsAreEncryptedAndTheRegisteredSchemaIsUnchanged() throws Exception {
        // The secrets are ssn and the photo text; duplicate() decodes a copy of the buffer's
        // position so the record's own buffer is left unread for the later String.valueOf
        // comparison.
        roundTrip(valueSerializer(producer(SecuredKafkaAvroSerializer.class)),
                valueDeserializer(consumer(SecuredKafkaAvroDeserializer.class)), "avro-generic",
                List.<Object>of(customer("123-45-6789", "Ann"), customer("987-65-4321", "Bob")),
                r -> List.of(((GenericRecord) r).get("ssn").toString(),
                        StandardCharsets.UTF_8.decode(((ByteBuffer) ((GenericRecord) r).get("photo")).duplicate()).toString()));
        // The subject avro-generic-value must hold exactly the schema text written here, encrypt
        // properties included.
        assertEquals(CUSTOMER.toString(), SchemaRegistryUtils.getSchemaRegistryClient(Map.of("schema.registry.url", registryUrl()))
                .getLatestSchemaMetadata("avro-generic-value").getSchema());
    }

    @Test
    void specificRecordFieldIsEncrypted() {
        roundTrip(valueSerializer(producer(SecuredSpecificAvroSerializer.class)),
                valueDeserializer(consumer(SecuredSpecificAvroDeserializer.class)), "avro-specific",
                List.of(new SpecificCustomer("123-45-6789", "Ann"), new SpecificCustomer("987-65-4321", "Bob")),
                r -> List.of(((SpecificCustomer) r).ssn));
    }

    /** A POJO written by reflection; {@code "encrypt":true} secures ssn with the default provider's default key. */
    public static class ReflectCustomer {
        /**
         * AvroMeta adds the property encrypt=true to the ssn field of the reflected schema.
         */
        @AvroMeta(key = "encrypt", value = "true")
        public String ssn;
        public String name;

        /**
         * roundTrip compares String.valueOf before and after, so this text stands for the whole
         * object.
         */
        @Override
        public String toString() {
            return ssn + "/" + name;
        }
    }

    private static ReflectCustomer reflectCustomer(String ssn, String name) {
        ReflectCustomer customer = new ReflectCustomer();
        customer.ssn = ssn;
        customer.name = name;
        return customer;
    }

    @Test
    void reflectedPojoFieldIsEncryptedWithTheDefaultKey() {
        Map<String, Object> producer = producer(SecuredReflectionAvroSerializer.class);
        Map<String, Object> consumer = consumer(SecuredReflectionAvroDeserializer.class);
        // "encrypt":true names no key, so both sides are told to use the local provider and its
        // default key, master.
        for (Map<String, Object> side : List.of(producer, consumer)) {
            side.put("encryption.provider.name", "local");
            side.put("local.provider.default.key", "master");
        }
        // Built directly with the target class and configured from the consumer map, rather than
        // through valueDeserializer.
        SecuredReflectionAvroDeserializer<ReflectCustomer> deserializer = new SecuredReflectionAvroDeserializer<>(ReflectCustomer.class);
        deserializer.configure(consumer, false);
        roundTrip(valueSerializer(producer), deserializer, "avro-reflection",
                List.of(reflectCustomer("123-45-6789", "Ann"), reflectCustomer("987-65-4321", "Bob")),
                r -> List.of(r.ssn));
    }

    /**
     * lines is an array of a union of null, string, Card and Iban; byName maps to a Card/Iban
     * union; cards is an array of null or Card. Card.number and Iban.iban are encrypted.
     */
    static final Schema ORDER = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Order\","
            + "\"namespace\":\"io.confluent.encryption.serializers.avro\",\"fields\":["
            + "{\"name\":\"lines\",\"type\":{\"type\":\"array\",\"items\":[\"null\",\"string\","
            + "{\"type\":\"record\",\"name\":\"Card\",\"fields\":[{\"name\":\"number\",\"type\":\"string\",\"encrypt\":" + ENCRYPT + "}]},"
            + "{\"type\":\"record\",\"name\":\"Iban\",\"fields\":[{\"name\":\"iban\",\"type\":\"string\",\"encrypt\":" + ENCRYPT + "}]}]}},"
            + "{\"name\":\"byName\",\"type\":{\"type\":\"map\",\"values\":[\"Card\",\"Iban\"]}},"
            + "{\"name\":\"cards\",\"type\":{\"type\":\"array\",\"items\":[\"null\",\"Card\"]}}]}");

    /**
     * index picks a branch of byName's value union: 0 is Card, 1 is Iban.
     */
    private static GenericRecord branch(int index, String field, String value) {
        GenericRecord record = new GenericData.Record(ORDER.getField("byName").schema().getValueType().getTypes().get(index));
        record.put(field, value);
        return record;
    }

    @Test
    void everyUnionBranchInAListOrMapIsSecuredAndNoElementIsLost() {
        GenericRecord order = new GenericData.Record(ORDER);
        // The null and "gift wrap" elements carry nothing secured but must keep their places, so
        // that index 2 stays the Card and index 3 the Iban.
        order.put("lines", Arrays.asList(null, "gift wrap", branch(0, "number", "4111-1111"), branch(1, "iban", "DE89-3704")));
        order.put("byName", Map.of("iban", branch(1, "iban", "GB29-6016")));
        // cards holds a single null, the union's null branch.
        order.put("cards", Arrays.asList((Object) null));
        roundTrip(valueSerializer(producer(SecuredKafkaAvroSerializer.class)),
                valueDeserializer(consumer(SecuredKafkaAvroDeserializer.class)), "avro-unions", List.<Object>of(order),
                r -> {
                    List<?> lines = (List<?>) ((GenericRecord) r).get("lines");
                    // The secrets are the Card number and the Iban at list positions 2 and 3, and
                    // the one map entry's iban.
                    return List.of(((GenericRecord) lines.get(2)).get("number").toString(),
                            ((GenericRecord) lines.get(3)).get("iban").toString(),
                            ((GenericRecord) ((Map<?, ?>) ((GenericRecord) r).get("byName")).values().iterator().next()).get("iban").toString());
                });
    }

    @Test
    void onlyTheBytesOfASlicedBufferAreEncrypted() {
        GenericRecord record = customer("123-45-6789", "Ann");
        // wrap(…, 2, 12).slice() leaves a buffer that starts at offset 2 of the backing array and
        // holds the 12 bytes "photo of Ann"; only those must be encrypted and read back, not the
        // "xx" and "yy" around them.
        record.put("photo", ByteBuffer.wrap("xxphoto of Annyy".getBytes(StandardCharsets.UTF_8), 2, 12).slice());
        // The topic avro-generic is reused, so the value is written under the same subject as the
        // first test.
        roundTrip(valueSerializer(producer(SecuredKafkaAvroSerializer.class)),
                valueDeserializer(consumer(SecuredKafkaAvroDeserializer.class)), "avro-generic", List.<Object>of(record),
                r -> List.of(StandardCharsets.UTF_8.decode(((ByteBuffer) ((GenericRecord) r).get("photo")).duplicate()).toString()));
    }
}
