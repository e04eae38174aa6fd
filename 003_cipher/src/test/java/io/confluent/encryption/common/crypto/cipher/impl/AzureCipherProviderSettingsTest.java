/*
 * Builds the provider from settings alone through ScopeRegistry, and checks that incomplete or
 * mismatched vault settings end in a ConfigException before any vault is reached.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.ScopeRegistry;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

/** The provider as settings configure it, without contacting any vault. */
class AzureCipherProviderSettingsTest {

    static AzureCipherProvider build(Map<String, String> settings) {
        // Copied into a mutable map because Map.of is immutable and the class key is added next.
        Map<String, Object> properties = new HashMap<>(settings);
        properties.put("kmsprovider.provider.class", "AzureCipherProvider");
        // The scope "kmsprovider" fills the pattern to "kmsprovider.provider.class", which is the
        // key put above and names the class to create.
        return new ScopeRegistry().getOrCreate("kmsprovider", "%s.provider.class", properties);
    }

    @Test
    void missingOrWrongSettingsAreRefused() {
        assertThrows(ConfigException.class, () -> build(Map.of(
            "kmsprovider.provider.vault.credential.type", "ManagedIdentity")));
        assertThrows(ConfigException.class, () -> build(Map.of(
            "kmsprovider.provider.vault.name", "myvault",
            "kmsprovider.provider.vault.credential.type", "Certificate")));
    }
}
