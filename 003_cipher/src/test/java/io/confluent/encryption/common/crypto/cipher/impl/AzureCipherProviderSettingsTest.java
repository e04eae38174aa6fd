package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.ScopeRegistry;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The provider as settings configure it, without contacting any vault. */
class AzureCipherProviderSettingsTest {

    static AzureCipherProvider build(Map<String, String> settings) {
        Map<String, Object> properties = new HashMap<>(settings);
        properties.put("kmsprovider.provider.class", "AzureCipherProvider");
        return new ScopeRegistry().getOrCreate("kmsprovider", "%s.provider.class", properties);
    }

    @ParameterizedTest
    @CsvSource({
        "Default, DefaultTokenCredentialProvider, DefaultAzureCredential",
        "clientsecret, ClientSecretTokenCredentialProvider, ClientSecretCredential",
        "ClientCertificate, ClientCertificateCredentialProvider, ClientCertificateCredential",
        "ManagedIdentity, ManagedIdentityTokenCredentialProvider, ManagedIdentityCredential",
        "Interactive, InteractiveTokenCredentialProvider, InteractiveBrowserCredential"
    })
    void credentialTypeSelectsItsProvider(String type, String provider, String credential) {
        AzureCipherProvider azure = build(Map.of(
            "kmsprovider.provider.vault.name", "myvault",
            "kmsprovider.provider.vault.credential.type", type,
            "kmsprovider.provider.vault.client.id", "client",
            "kmsprovider.provider.vault.client.secret", "secret",
            "kmsprovider.provider.vault.tenant.id", "tenant",
            "kmsprovider.provider.vault.certificate.path", System.getProperty("javax.net.ssl.trustStore"),
            "kmsprovider.provider.vault.certificate.password", "changeit"));

        assertEquals("https://myvault.vault.azure.net", azure.getVaultUrl());
        assertEquals(provider, azure.getTokenCredentialProvider().getClass().getSimpleName());
        assertEquals(credential,
            azure.getTokenCredentialProvider().getTokenCredential().getClass().getSimpleName());
    }

    @Test
    void customUrlWinsAndBadSettingsFail() {
        assertEquals("https://localhost:1", build(Map.of(
            "kmsprovider.provider.vault.name", "myvault",
            "kmsprovider.provider.vault.custom.url", "https://localhost:1")).getVaultUrl());

        assertThrows(ConfigException.class, () -> build(Map.of(
            "kmsprovider.provider.vault.credential.type", "ManagedIdentity")));
        assertThrows(ConfigException.class, () -> build(Map.of(
            "kmsprovider.provider.vault.name", "myvault",
            "kmsprovider.provider.vault.credential.type", "Certificate")));
    }
}
