package io.confluent.encryption.serializers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.crypto.KeyGenerator;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Producer and consumer settings of the field jobs: the shared registry, a generated AES data key
 * (provider {@code generator}) wrapped by a local master key (provider {@code local}).
 */
public final class FieldSettings {

    /** Field metadata securing a field with the generated data key wrapped by the master key. */
    public static final String ENCRYPT = "{\"key\":\"orders\",\"key.provider.name\":\"generator\","
            + "\"wrapping.key\":\"master\",\"wrapping.key.provider.name\":\"local\"}";

    /** The local master key (Base64 AES). */
    public static final String MASTER = newKey();

    private FieldSettings() {
    }

    /** A new AES key, Base64. */
    public static String newKey() {
        try {
            // A checked NoSuchAlgorithmException is wrapped so newKey can initialise the static
            // MASTER field.
            return Base64.getEncoder().encodeToString(KeyGenerator.getInstance("AES").generateKey().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The settings of a producer (prefix value.serializer) or consumer (value.deserializer). */
    public static Map<String, Object> settings(String entry, Class<?> serde) {
        // Each call returns a new map, so callers may add settings (withPolicy, put) without
        // touching others.
        Map<String, Object> props = new HashMap<>();
        props.put(entry, serde.getName());
        props.put("schema.registry.url", KafkaClients.registryUrl());
        // The names generator and local match key.provider.name and wrapping.key.provider.name in
        // ENCRYPT.
        props.put("generator.provider.class", "AESGeneratorCipherProvider");
        props.put("local.provider.class", "LocalCipherProvider");
        // Each name listed in local.provider.keys needs its own local.provider.<name>.key entry.
        props.put("local.provider.keys", "master");
        // MASTER is generated once per JVM at class load. Producer and consumer share it only if
        // both maps come from this class.
        props.put("local.provider.master.key", MASTER);
        return props;
    }

    public static Map<String, Object> producer(Class<?> serializer) {
        return settings("value.serializer", serializer);
    }

    public static Map<String, Object> consumer(Class<?> deserializer) {
        return settings("value.deserializer", deserializer);
    }

    /** Takes the field rules from the registry subject {@code <topic>-metadata}. */
    public static Map<String, Object> withPolicy(Map<String, Object> settings) {
        // This changes the given map and returns it, so it can wrap producer(...) or consumer(...)
        // inline.
        settings.put("encryption.metadata.policy.class",
                "io.confluent.encryption.common.encoding.fields.common.metadata.impl.TopicNamePolicy");
        return settings;
    }

    /** Registers field rules (an Avro record of rule fields, e.g. {@link #rule}) under a subject. */
    public static void rules(String subject, String... fields) {
        KafkaClients.register(subject, "{\"type\":\"record\",\"name\":\"rules\",\"fields\":["
                + String.join(",", fields) + "]}");
    }

    /** A rule field: a string field with the given securing properties, e.g. {@code "encrypt":...}. */
    public static String rule(String name, String properties) {
        // For example, rule("ssn", "\"encrypt\":" + ENCRYPT) gives
        // {"name":"ssn","type":"string","field.type":"string","encrypt":{...}}.
        return "{\"name\":\"" + name + "\",\"type\":\"string\",\"field.type\":\"string\"," + properties + "}";
    }

    /**
     * Serializes each record and checks that its secrets are not on the wire, and that the consumer
     * reads the secrets and the record back as they were.
     */
    public static <T> void roundTrip(Serializer<T> serializer, Deserializer<T> deserializer, String topic,
            List<T> records, Function<T, List<?>> secrets) {
        for (T record : records) {
            // The secrets and text form are taken before serializing, so a serializer that changes
            // the record in place fails the last checks.
            List<?> clear = secrets.apply(record);
            String before = String.valueOf(record);
            Headers headers = new RecordHeaders();
            // ISO-8859-1 maps each byte to one char and back, so the wire bytes survive the trip
            // through String. UTF-8 would replace invalid sequences.
            String wire = new String(serializer.serialize(topic, headers, record), StandardCharsets.ISO_8859_1);
            clear.forEach(secret -> assertFalse(wire.contains(secret.toString()), secret + " on the wire"));
            T read = deserializer.deserialize(topic, headers, wire.getBytes(StandardCharsets.ISO_8859_1));
            assertEquals(clear, secrets.apply(read));
            assertEquals(before, String.valueOf(read));
        }
    }
}
