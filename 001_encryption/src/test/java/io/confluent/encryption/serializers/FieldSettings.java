package io.confluent.encryption.serializers;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;

/**
 * Producer and consumer settings of the field jobs: the shared registry, a generated AES data key
 * (provider {@code generator}) wrapped by a local master key (provider {@code local}).
 */
public final class FieldSettings {

    /** Field metadata securing a field with the generated data key wrapped by the master key. */
    public static final String ENCRYPT = "{\"key\":\"orders\",\"key.provider.name\":\"generator\","
            + "\"wrapping.key\":\"master\",\"wrapping.key.provider.name\":\"local\"}";

    private static final String MASTER = newKey();

    private FieldSettings() {
    }

    private static String newKey() {
        try {
            return Base64.getEncoder().encodeToString(KeyGenerator.getInstance("AES").generateKey().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The settings of a producer (prefix value.serializer) or consumer (value.deserializer). */
    public static Map<String, Object> settings(String entry, Class<?> serde) {
        Map<String, Object> props = new HashMap<>();
        props.put(entry, serde.getName());
        props.put("schema.registry.url", KafkaClients.registryUrl());
        props.put("generator.provider.class", "AESGeneratorCipherProvider");
        props.put("local.provider.class", "LocalCipherProvider");
        props.put("local.provider.keys", "master");
        props.put("local.provider.master.key", MASTER);
        return props;
    }

    public static Map<String, Object> producer(Class<?> serializer) {
        return settings("value.serializer", serializer);
    }

    public static Map<String, Object> consumer(Class<?> deserializer) {
        return settings("value.deserializer", deserializer);
    }
}
