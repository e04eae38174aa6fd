/*
 * Tests the upgrade that rewrites old-style configuration maps into current key names and package
 * names, including maps nested as values and entries whose value is null.
 */
package io.confluent.encryption.common.upgrade;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UpgradeFactoryTest {

    @Test
    void oldStyleConfigurationComesOutInTheCurrentForm() {
        // Old forms: encryption.key and decryption.wrapping.key lose their leading word,
        // wrapping.provider.name becomes wrapping.key.provider.name, and class names in old
        // packages move to the current ones.
        final Map<String, Object> old = new HashMap<>();
        old.put("value.serializer.encryption.key", "datakey");
        old.put("value.serializer.encryption.key.provider.name", "generator");
        old.put("value.serializer.decryption.wrapping.key", "master");
        old.put("value.serializer.wrapping.provider.name", "local");
        old.put("value.serializer.encryption.metadata.policy.class",
            "io.confluent.encryption.serializers.avro.metadata.impl.TopicNamePolicy");
        old.put("generator.provider.class",
            "io.confluent.kafka.secured.common.encryption.cipher.impl.AESGeneratorCipherProvider");
        // A nested map is upgraded too: consumer.decryption.key inside it becomes consumer.key.
        old.put("nested", new HashMap<>(Map.of("consumer.decryption.key", "k")));

        final Map<String, Object> expected = new HashMap<>();
        expected.put("value.serializer.key", "datakey");
        expected.put("value.serializer.key.provider.name", "generator");
        expected.put("value.serializer.wrapping.key", "master");
        expected.put("value.serializer.wrapping.key.provider.name", "local");
        expected.put("value.serializer.encryption.metadata.policy.class",
            "io.confluent.encryption.common.encoding.fields.common.metadata.impl.TopicNamePolicy");
        expected.put("generator.provider.class",
            "io.confluent.encryption.common.crypto.cipher.impl.AESGeneratorCipherProvider");
        expected.put("nested", Map.of("consumer.key", "k"));

        // The whole map is compared, so no old key may remain next to its renamed one.
        assertEquals(expected, UpgradeFactory.getUpgrade().doUpgrade(old));
    }

    @Test
    void renamedKeyKeepsItsNullValue() {
        final Map<String, Object> old = new HashMap<>();
        // HashMap allows a null value; the entry must still be renamed, not dropped.
        old.put("value.serializer.encryption.key", null);

        final Map<String, Object> expected = new HashMap<>();
        expected.put("value.serializer.key", null);

        assertEquals(expected, UpgradeFactory.getUpgrade().doUpgrade(old));
    }
}
