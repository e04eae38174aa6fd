/*
 * Tests whole-payload encryption, compression, signing, per-topic key naming, authorization and
 * passthrough. Each test builds value serializers and deserializers from property maps and
 * round-trips the two VALUES strings through them. The producer and consumer helpers assemble
 * those maps: the producer gets a data key from the generator provider wrapped by local master
 * keys, and the consumer gets only the old master key. Most round trips hand one RecordHeaders
 * instance from serialize to deserialize, while the byte-array case without headers checks that
 * the wire bytes alone are enough. Both master keys come from newKey once, when the class loads,
 * and every test shares them.
 */
package io.confluent.encryption.serializers.common;

import static io.confluent.encryption.serializers.FieldSettings.newKey;
import static io.confluent.encryption.serializers.KafkaClients.valueDeserializer;
import static io.confluent.encryption.serializers.KafkaClients.valueSerializer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.confluent.encryption.common.authorizer.Authorizer;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.exceptions.EncodingRuntimeException;
import io.confluent.encryption.common.exceptions.VerifyException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The whole-payload jobs, through serializers and deserializers created and configured as
 * KafkaProducer and KafkaConsumer create and configure them.
 */
class PayloadJobsTest {

    /**
     * Two master keys registered as old and new; the producer may register both, while the
     * consumer is only ever given OLD_MASTER.
     */
    private static final String OLD_MASTER = newKey();
    private static final String NEW_MASTER = newKey();
    /**
     * Both values contain the word value, and assertRoundTrip looks for that word in the wire
     * bytes to check that no clear text got through.
     */
    private static final String[] VALUES = {"first value", "second value"};

    /** Refuses to encrypt or tokenize. */
    public static class NoEncoding implements Authorizer {
        /**
         * Grants every operation except Operations.Encoding, whatever the field name or context,
         * so a serializer configured with it is never allowed to encode.
         */
        @Override
        public boolean isAuthorized(EncodingExecutionContext executionContext, Operations operation, String fieldName) {
            return operation != Operations.Encoding;
        }
    }

    /** A data key from the generator, wrapped by the given local master keys. */
    private static Map<String, Object> producer(Class<?> serializer, String wrappingKeys) {
        // The producer registers both master keys, and wrappingKeys picks which of them wrap the
        // data key, for example "old" or "new,old".
        Map<String, Object> props = masterKeys("value.serializer", wrappingKeys, "old", OLD_MASTER, "new", NEW_MASTER);
        props.put("value.serializer", serializer.getName());
        // The data key comes from the provider named generator, which is backed by
        // AESGeneratorCipherProvider, and not from the local provider that holds the master keys.
        props.put("value.serializer.key.provider.name", "generator");
        props.put("generator.provider.class", "AESGeneratorCipherProvider");
        return props;
    }

    /** The consumer holds only the master key. */
    private static Map<String, Object> consumer(Class<?> deserializer) {
        // Passes "old" as the wrapping key list and registers only the old key, so unwrapping has
        // nothing but OLD_MASTER to work with.
        Map<String, Object> props = masterKeys("value.deserializer", "old", "old", OLD_MASTER);
        props.put("value.deserializer", deserializer.getName());
        return props;
    }

    /**
     * Builds the key and wrapping-key settings under prefix and registers the local provider's
     * keys. namesAndKeys must hold name and key pairs in turn, because the loop reads index i + 1
     * for each name.
     */
    private static Map<String, Object> masterKeys(String prefix, String wrappingKeys, String... namesAndKeys) {
        Map<String, Object> props = new HashMap<>();
        // The key is named orders in every configuration built here, the same as the topic used
        // throughout.
        props.put(prefix + ".key", "orders");
        props.put(prefix + ".wrapping.key", wrappingKeys);
        props.put(prefix + ".wrapping.key.provider.name", "local");
        props.put("local.provider.class", "LocalCipherProvider");
        // For ("old", OLD_MASTER, "new", NEW_MASTER) the loop writes local.provider.old.key and
        // local.provider.new.key and builds the list "old,new"; using no separator before the
        // first name keeps the list from starting with a comma.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < namesAndKeys.length; i += 2) {
            names.append(i == 0 ? "" : ",").append(namesAndKeys[i]);
            props.put("local.provider." + namesAndKeys[i] + ".key", namesAndKeys[i + 1]);
        }
        props.put("local.provider.keys", names.toString());
        return props;
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Serializes each value with a fresh RecordHeaders and deserializes it with that same
     * instance. It checks that the wire bytes, read as ISO-8859-1, don't contain "value" and that
     * the result equals the input. ISO-8859-1 maps each byte to exactly one char, so any byte
     * sequence decodes and any clear text in the payload shows up as a substring.
     */
    private static <T> void assertRoundTrip(Map<String, Object> producer, Map<String, Object> consumer, T... values) {
        Serializer<T> serializer = valueSerializer(producer);
        Deserializer<T> deserializer = valueDeserializer(consumer);
        for (T value : values) {
            Headers headers = new RecordHeaders();
            byte[] wire = serializer.serialize("orders", headers, value);
            assertFalse(new String(wire, StandardCharsets.ISO_8859_1).contains("value"));
            // ByteBuffer.equals compares the remaining bytes, so the ByteBuffer round trip
            // compares content rather than identity.
            assertEquals(value, deserializer.deserialize("orders", headers, wire));
        }
    }

    @Test
    void payloadsAreEncryptedWithAGeneratedKeyThatOnlyTheMasterKeyUnwraps() {
        // String and ByteBuffer values are sent with a Headers object, which the deserializer
        // receives unchanged.
        assertRoundTrip(producer(SecuredStringSerializer.class, "old"), consumer(SecuredStringDeserializer.class), VALUES);
        assertRoundTrip(producer(SecuredByteBufferSerializer.class, "old"), consumer(SecuredByteBufferDeserializer.class),
            ByteBuffer.wrap(bytes(VALUES[0])), ByteBuffer.wrap(bytes(VALUES[1])));

        // Without record headers, the headers travel in front of the payload.
        Serializer<byte[]> serializer = valueSerializer(producer(SecuredByteArraySerializer.class, "old"));
        Deserializer<byte[]> deserializer = valueDeserializer(consumer(SecuredByteArrayDeserializer.class));
        for (String value : VALUES) {
            // The two-argument serialize gets no Headers, so the deserializer must find everything
            // it needs inside wire itself.
            byte[] wire = serializer.serialize("orders", bytes(value));
            // Here the check looks for the whole value, not just the word value.
            assertFalse(new String(wire, StandardCharsets.ISO_8859_1).contains(value));
            assertArrayEquals(bytes(value), deserializer.deserialize("orders", wire));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"LZ4", "GZIP", "SNAPPY", "ZSTD"})
    void compressedPayloadsComeBack(String algorithm) {
        // Each value is repeated 20 times, so "first value" becomes 220 characters of repeated
        // text; producer and consumer are set to the same algorithm under compression.type and
        // decompression.type.
        Map<String, Object> producer = producer(SecuredStringSerializer.class, "old");
        producer.put("value.serializer.compression.type", algorithm);
        Map<String, Object> consumer = consumer(SecuredStringDeserializer.class);
        consumer.put("value.deserializer.decompression.type", algorithm);
        assertRoundTrip(producer, consumer, VALUES[0].repeat(20), VALUES[1].repeat(20));
    }

    @Test
    void signedPayloadsAreVerifiedAndAChangedPayloadIsRefused() throws Exception {
        // A fresh RSA pair from the default generator: the producer signs with the private key and
        // the consumer verifies with the public key. No encryption keys are configured on either
        // side.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // getEncoded gives PKCS#8 bytes for the private key and X.509 bytes for the public key,
        // and signing stores them Base64-encoded under rsa.provider.signer.key.
        Map<String, Object> producer = signing("value.serializer", "signing", "PrivateKey", pair.getPrivate().getEncoded());
        producer.put("value.serializer", SecuredByteArraySerializer.class.getName());
        Map<String, Object> consumer = signing("value.deserializer", "verify", "PublicKey", pair.getPublic().getEncoded());
        consumer.put("value.deserializer", SecuredByteArrayDeserializer.class.getName());
        Serializer<byte[]> serializer = valueSerializer(producer);
        Deserializer<byte[]> deserializer = valueDeserializer(consumer);
        for (String value : VALUES) {
            Headers headers = new RecordHeaders();
            byte[] wire = serializer.serialize("orders", headers, bytes(value));
            assertArrayEquals(bytes(value), deserializer.deserialize("orders", headers, wire));
            // Flipping the lowest bit of the first wire byte changes the payload but leaves the
            // headers alone, so deserializing must fail with an EncodingRuntimeException caused by
            // VerifyException.
            wire[0] ^= 1;
            assertInstanceOf(VerifyException.class,
                assertThrows(EncodingRuntimeException.class, () -> deserializer.deserialize("orders", headers, wire)).getCause());
        }
    }

    /**
     * Builds the settings for one signing or verifying step under prefix. operation is signing or
     * verify, and the provider rsa holds a single key named signer whose Base64 bytes are read as
     * the given type, PrivateKey or PublicKey.
     */
    private static Map<String, Object> signing(String prefix, String operation, String type, byte[] key) {
        Map<String, Object> props = new HashMap<>();
        props.put(prefix + "." + operation + ".key", "signer");
        props.put(prefix + "." + operation + ".provider.name", "rsa");
        props.put("rsa.provider.class", "LocalCipherProvider");
        props.put("rsa.provider.keys", "signer");
        props.put("rsa.provider.signer.key", Base64.getEncoder().encodeToString(key));
        props.put("rsa.provider.signer.key.type", type);
        return props;
    }

    @Test
    void aConsumerWithOnlyTheOlderMasterKeyReadsRecordsWrappedByBoth() {
        // The producer wraps the data key with the list "new,old", while the consumer knows only
        // old, so it must unwrap using the old wrap alone.
        assertRoundTrip(producer(SecuredStringSerializer.class, "new,old"), consumer(SecuredStringDeserializer.class), VALUES);
    }

    @Test
    void aPerRecordIvGivesDifferentBytesForTheSameValue() {
        Map<String, Object> producer = producer(SecuredStringSerializer.class, "old");
        // InitializationVectorCipherConfigProvider is set on both sides; the test expects two
        // serializations of the same value to differ and each to decrypt back.
        producer.put("value.serializer.key.config.provider.class", "InitializationVectorCipherConfigProvider");
        Map<String, Object> consumer = consumer(SecuredStringDeserializer.class);
        consumer.put("value.deserializer.key.config.provider.class", "InitializationVectorCipherConfigProvider");
        Serializer<String> serializer = valueSerializer(producer);
        Deserializer<String> deserializer = valueDeserializer(consumer);
        Headers first = new RecordHeaders();
        Headers second = new RecordHeaders();
        // Each record gets its own headers and is decrypted with the headers from its own
        // serialization, not the other's.
        byte[] firstWire = serializer.serialize("orders", first, VALUES[0]);
        byte[] secondWire = serializer.serialize("orders", second, VALUES[0]);
        assertNotEquals(new String(firstWire, StandardCharsets.ISO_8859_1), new String(secondWire, StandardCharsets.ISO_8859_1));
        assertEquals(VALUES[0], deserializer.deserialize("orders", first, firstWire));
        assertEquals(VALUES[0], deserializer.deserialize("orders", second, secondWire));
    }

    @Test
    void anAuthorizerThatRefusesEncodingLeavesTheValueInClearText() {
        // Two serializers with the same keys that differ only in the authorizer: the refused one
        // must return the exact input bytes, and the allowed one must not show the value.
        Map<String, Object> producer = producer(SecuredByteArraySerializer.class, "old");
        producer.put("value.serializer.authorizer.class", NoEncoding.class.getName());
        Serializer<byte[]> refused = valueSerializer(producer);
        Serializer<byte[]> allowed = valueSerializer(producer(SecuredByteArraySerializer.class, "old"));
        for (String value : VALUES) {
            assertArrayEquals(bytes(value), refused.serialize("orders", new RecordHeaders(), bytes(value)));
            assertFalse(new String(allowed.serialize("orders", new RecordHeaders(), bytes(value)), StandardCharsets.ISO_8859_1)
                .contains(value));
        }
    }

    @Test
    void theKeyNameIsResolvedPerTopic() {
        // The key name ${resolve} is resolved by RegexNameResolver from the topic, giving the
        // configured value 7 for orders and 9 for payments, and ShiftCipherProvider uses the
        // resolved key.
        Map<String, Object> settings = new HashMap<>();
        settings.put("shift.provider.class", "io.confluent.encryption.common.crypto.cipher.impl.ShiftCipherProvider");
        settings.put("defaultnameresolver.resolver.class", "RegexNameResolver");
        settings.put("defaultnameresolver.values", "orders,payments");
        settings.put("defaultnameresolver.orders.regex", "orders");
        settings.put("defaultnameresolver.orders.value", "7");
        settings.put("defaultnameresolver.payments.regex", "payments");
        settings.put("defaultnameresolver.payments.value", "9");
        // Producer and consumer each copy the same shared settings, so both resolve the same key
        // name for a given topic.
        Map<String, Object> producer = new HashMap<>(settings);
        producer.put("value.serializer", SecuredByteArraySerializer.class.getName());
        producer.put("value.serializer.key", "${resolve}");
        producer.put("value.serializer.key.provider.name", "shift");
        Map<String, Object> consumer = new HashMap<>(settings);
        consumer.put("value.deserializer", SecuredByteArrayDeserializer.class.getName());
        consumer.put("value.deserializer.key", "${resolve}");
        consumer.put("value.deserializer.key.provider.name", "shift");
        Serializer<byte[]> serializer = valueSerializer(producer);
        Deserializer<byte[]> deserializer = valueDeserializer(consumer);
        for (String value : VALUES) {
            Headers orderHeaders = new RecordHeaders();
            Headers paymentHeaders = new RecordHeaders();
            byte[] order = serializer.serialize("orders", orderHeaders, bytes(value));
            byte[] payment = serializer.serialize("payments", paymentHeaders, bytes(value));
            // The same value on two topics must give different wire bytes, which here can only
            // come from the different resolved keys.
            assertNotEquals(new String(order, StandardCharsets.ISO_8859_1), new String(payment, StandardCharsets.ISO_8859_1));
            assertArrayEquals(bytes(value), deserializer.deserialize("orders", orderHeaders, order));
            assertArrayEquals(bytes(value), deserializer.deserialize("payments", paymentHeaders, payment));
        }
    }

    @Test
    void passthroughReturnsAnUnencryptedRecordAsItIs() {
        // The same consumer map builds two deserializers. strict is built before
        // enable.passthrough is put into the map, so it is configured without passthrough and
        // passthrough is configured with it.
        Map<String, Object> consumer = consumer(SecuredByteArrayDeserializer.class);
        Deserializer<byte[]> strict = valueDeserializer(consumer);
        consumer.put("value.deserializer.enable.passthrough", "true");
        Deserializer<byte[]> passthrough = valueDeserializer(consumer);
        for (String value : VALUES) {
            // Plain bytes with no encryption headers come back unchanged from passthrough and make
            // strict throw EncodingRuntimeException.
            assertArrayEquals(bytes(value), passthrough.deserialize("orders", new RecordHeaders(), bytes(value)));
            assertThrows(EncodingRuntimeException.class, () -> strict.deserialize("orders", new RecordHeaders(), bytes(value)));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"LZ4", "GZIP", "SNAPPY", "ZSTD"})
    void aNullValueIsCompressedToNull(String algorithm) {
        // No keys or providers are configured at all, yet a null value must come back as null for
        // each compression algorithm.
        Map<String, Object> producer = new HashMap<>();
        producer.put("value.serializer", SecuredByteArraySerializer.class.getName());
        producer.put("value.serializer.compression.type", algorithm);
        assertNull(valueSerializer(producer).serialize("orders", new RecordHeaders(), null));
    }
}
