/*
 * Checks that when encryption.configuration.name is set, the key and provider settings come from
 * the registered configuration subject rather than from the local map. The local key, key provider
 * and generator class cannot work, so the round trip only succeeds if the remote values take their
 * place.
 */
package io.confluent.encryption.common.configuration.impl;

import static io.confluent.encryption.serializers.FieldSettings.MASTER;
import static io.confluent.encryption.serializers.FieldSettings.roundTrip;
import static io.confluent.encryption.serializers.KafkaClients.register;
import static io.confluent.encryption.serializers.KafkaClients.registryUrl;
import static io.confluent.encryption.serializers.KafkaClients.valueDeserializer;
import static io.confluent.encryption.serializers.KafkaClients.valueSerializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.confluent.encryption.serializers.common.SecuredStringDeserializer;
import io.confluent.encryption.serializers.common.SecuredStringSerializer;
import org.junit.jupiter.api.Test;

/** The key and provider settings come from the registry subject named by encryption.configuration.name. */
class RegistryConfigurationTest {

    /** Local settings whose own key and provider lines are stale: they would fail if used. */
    private static Map<String, Object> local(String entry, Class<?> serde) {
        Map<String, Object> props = new HashMap<>();
        props.put(entry, serde.getName());
        props.put("schema.registry.url", registryUrl());
        props.put("encryption.configuration.name", "orders-config");
        props.put(entry + ".key", "stale");
        props.put(entry + ".key.provider.name", "missing");
        props.put("generator.provider.class", "NoSuchProvider");
        return props;
    }

    @Test
    void remoteConfigurationOverridesTheLocalOne() {
        // The configuration block uses the names without the serde prefix: data key orders from
        // the AES generator, wrapped with key master from a LocalCipherProvider holding MASTER.
        register("orders-config", "{\"type\":\"record\",\"name\":\"cfg\",\"fields\":[],\"configuration\":{"
                + "\"key\":\"orders\",\"key.provider.name\":\"generator\",\"wrapping.key\":\"master\","
                + "\"wrapping.key.provider.name\":\"local\",\"generator.provider.class\":\"AESGeneratorCipherProvider\","
                + "\"local.provider.class\":\"LocalCipherProvider\",\"local.provider.keys\":\"master\","
                + "\"local.provider.master.key\":\"" + MASTER + "\"}}");
        // The serializer and deserializer each get their own stale local map, so both sides must
        // read the same remote subject for the values to decode.
        roundTrip(valueSerializer(local("value.serializer", SecuredStringSerializer.class)),
                valueDeserializer(local("value.deserializer", SecuredStringDeserializer.class)), "orders",
                List.of("first order", "second order"), value -> List.of(value));
    }
}
