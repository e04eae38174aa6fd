package io.confluent.encryption.serializers.common;

import static io.confluent.encryption.serializers.KafkaClients.valueDeserializer;
import static io.confluent.encryption.serializers.KafkaClients.valueSerializer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.junit.jupiter.api.Test;

class PayloadJobsTest {

    private static final String MASTER = Base64.getEncoder().encodeToString(newKey());

    private static byte[] newKey() {
        try {
            return KeyGenerator.getInstance("AES").generateKey().getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> masterKey(String prefix) {
        Map<String, Object> props = new HashMap<>();
        props.put(prefix + ".key", "orders");
        props.put(prefix + ".wrapping.key", "master");
        props.put(prefix + ".wrapping.key.provider.name", "local");
        props.put("local.provider.class", "LocalCipherProvider");
        props.put("local.provider.keys", "master");
        props.put("local.provider.master.key", MASTER);
        return props;
    }

    private static Map<String, Object> producer(String serializer) {
        Map<String, Object> props = masterKey("value.serializer");
        props.put("value.serializer", serializer);
        props.put("value.serializer.key.provider.name", "generator");
        props.put("generator.provider.class", "AESGeneratorCipherProvider");
        return props;
    }

    private static Map<String, Object> consumer(String deserializer) {
        Map<String, Object> props = masterKey("value.deserializer");
        props.put("value.deserializer", deserializer);
        return props;
    }

    @Test
    void stringPayloadIsEncryptedWithAGeneratedKeyWrappedByTheMasterKey() {
        Serializer<String> serializer = valueSerializer(producer(SecuredStringSerializer.class.getName()));
        Deserializer<String> deserializer = valueDeserializer(consumer(SecuredStringDeserializer.class.getName()));
        for (String value : new String[]{"first value", "second value"}) {
            Headers headers = new RecordHeaders();
            byte[] wire = serializer.serialize("orders", headers, value);
            assertFalse(new String(wire, StandardCharsets.UTF_8).contains(value));
            assertEquals(value, deserializer.deserialize("orders", headers, wire));
        }
    }
}
