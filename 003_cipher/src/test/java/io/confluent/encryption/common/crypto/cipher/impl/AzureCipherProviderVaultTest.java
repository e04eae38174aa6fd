/*
 * Runs the Azure cipher provider against an in-process Key Vault server that is started once
 * before all tests. startVault sets the shared vaultUrl, so provider() works only after it has
 * run. The tests cover a wrap and unwrap round trip, unwrapping after a key rotation by pinning
 * the old version, and the errors for an EC key and for an unknown key.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import com.azure.identity.ManagedIdentityCredentialBuilder;
import com.azure.security.keyvault.keys.KeyClient;
import com.azure.security.keyvault.keys.KeyClientBuilder;
import com.azure.security.keyvault.keys.models.CreateRsaKeyOptions;

import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.crypto.cipher.impl.exceptions.NotSupportKeyType;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;
import io.confluent.encryption.standin.keyvault.KeyVaultServer;

import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The provider against the Key Vault stand-in, started in-process on the port of the token
 * endpoint that the surefire environment names.
 */
class AzureCipherProviderVaultTest {

    private static final byte[] DATA_KEY = "0123456789abcdef0123456789abcdef".getBytes();
    private static String vaultUrl;

    @BeforeAll
    static void startVault() throws Exception {
        // without a local token endpoint the SDK would ask the cloud's instance metadata service
        URI endpoint = URI.create(String.valueOf(System.getenv("IDENTITY_ENDPOINT")));
        // An unset IDENTITY_ENDPOINT becomes the string "null", whose URI has no host, so setup
        // fails here.
        assertEquals("localhost", endpoint.getHost(), "IDENTITY_ENDPOINT must name the local stand-in");
        vaultUrl = "https://localhost:" + endpoint.getPort();
        // Seeds "rsakey" and also "eckey", which is marked EC for the rejection test; the
        // IDENTITY_HEADER value becomes the server's secret.
        KeyVaultServer.start(endpoint.getPort(),
            Map.of("secret", System.getenv("IDENTITY_HEADER"), "keys", "rsakey,eckey:EC"));
    }

    private static AzureCipherProvider provider() {
        return AzureCipherProviderSettingsTest.build(Map.of(
            "kmsprovider.provider.vault.custom.url", vaultUrl,
            "kmsprovider.provider.vault.credential.type", "ManagedIdentity"));
    }

    @Test
    void wrapsAndUnwrapsInTheVault() {
        CipherHandler handler = provider().getCipher("rsakey").getHandler(new CipherProperties());
        byte[] wrapped = handler.encrypt(DATA_KEY);
        // A 2048-bit RSA key always yields 256 bytes of ciphertext, whatever the length of the
        // 32-byte input.
        assertEquals(256, wrapped.length);
        assertArrayEquals(DATA_KEY, handler.decrypt(wrapped));
    }

    @Test
    void olderVersionStillUnwrapsAfterRotation() {
        KeyClient vault = new KeyClientBuilder().vaultUrl(vaultUrl)
            .credential(new ManagedIdentityCredentialBuilder().build())
            .disableChallengeResourceVerification().buildClient();
        // The first key created under "rotated" is version v1, and the provider then wraps
        // DATA_KEY under it as the latest version.
        String v1 = vault.createRsaKey(new CreateRsaKeyOptions("rotated")).getProperties().getVersion();
        AzureCipherProvider provider = provider();
        byte[] wrapped = provider.getCipher("rotated").getHandler(new CipherProperties()).encrypt(DATA_KEY);

        // Creating the same name again adds version v2, which becomes the latest.
        String v2 = vault.createRsaKey(new CreateRsaKeyOptions("rotated")).getProperties().getVersion();

        Cipher latest = provider.getCipher("rotated");
        assertEquals(new CipherVersion(v2), latest.getVersion());
        // Without a version the cipher follows the latest, v2, which cannot unwrap data wrapped
        // under v1.
        assertThrows(RuntimeException.class, () -> latest.getHandler(new CipherProperties()).decrypt(wrapped));
        Cipher pinned = provider.getCipher("rotated", new CipherVersion(v1));
        assertEquals(new CipherVersion(v1), pinned.getVersion());
        assertArrayEquals(DATA_KEY, pinned.getHandler(new CipherProperties()).decrypt(wrapped));
    }

    @Test
    void rejectsNonRsaAndUnknownKeys() {
        AzureCipherProvider provider = provider();

        // The key type is checked when the cipher is fetched, before any encryption.
        assertThrows(NotSupportKeyType.class, () -> provider.getCipher("eckey"));
        KeyNotFoundException unknown = assertThrows(KeyNotFoundException.class, () -> provider.getCipher("nokey"));
        assertEquals("nokey", unknown.getKeyName());
    }
}
