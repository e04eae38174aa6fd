/*
 * Looks up RSA keys in an Azure Key Vault by name and version and wraps each in an
 * AzureVaultCipher bound to a cryptography client for that key. The key client is built lazily on
 * the first lookup, which also fetches the credential that every cryptography client then reuses.
 * So getKeyClient must run before getCryptographyClient, as getCipher ensures. Cryptography
 * clients are cached per key identifier and never removed. Missing keys surface as
 * KeyNotFoundException, and keys that are not RSA as NotSupportKeyType.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import com.azure.core.credential.TokenCredential;
import com.azure.core.exception.ResourceNotFoundException;
import com.azure.security.keyvault.keys.KeyClient;
import com.azure.security.keyvault.keys.KeyClientBuilder;
import com.azure.security.keyvault.keys.cryptography.CryptographyClient;
import com.azure.security.keyvault.keys.cryptography.CryptographyClientBuilder;
import com.azure.security.keyvault.keys.models.KeyType;
import com.azure.security.keyvault.keys.models.KeyVaultKey;

import io.confluent.encryption.common.configuration.Builder;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.crypto.cipher.impl.exceptions.NotSupportKeyType;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of CipherProvider whose ciphers are RSA keys kept in an Azure Key Vault.
 * The keys never leave the vault: their ciphers wrap and unwrap data keys through it.
 */
@Builder(
    value = AzureCipherProviderBuilder.class,
    Alias = "AzureCipherProvider"
)
public class AzureCipherProvider extends AbstractCipherProvider {

    private final static Logger log =
        LoggerFactory.getLogger(AzureCipherProvider.class);

    private final String vaultUrl;
    private final boolean customUrl;
    private final TokenCredentialProvider tokenCredentialProvider;
    /**
     * Concurrent, so lookups from several threads share one client per key identifier.
     */
    private final Map<String, CryptographyClient> cryptographyClients = new ConcurrentHashMap<>();
    /**
     * Set inside getKeyClient and only read afterwards, in getCryptographyClient.
     */
    private TokenCredential credential;
    private KeyClient keyClient;

    public AzureCipherProvider(
        String providerName,
        String defaultKey,
        CipherProperties defaultKeyProperties,
        String vaultUrl,
        boolean customUrl,
        TokenCredentialProvider tokenCredentialProvider
    ) {
        super(providerName, defaultKey, defaultKeyProperties);

        this.vaultUrl = vaultUrl;
        this.customUrl = customUrl;
        this.tokenCredentialProvider = tokenCredentialProvider;
    }

    @Override
    public Cipher getCipher(String cipherName) throws KeyNotFoundException {
        return getCipher(cipherName, Cipher.UNKNOWN_VERSION);
    }

    /**
     * A version string wins over a number. A version with only the number 3 asks for "3", and one
     * with neither asks for "".
     */
    @Override
    public Cipher getCipher(String cipherName, CipherVersion version) throws KeyNotFoundException {
        // an empty version asks the vault for the latest one
        String keyVersion = version.getVersionString()
            .orElse(version.getVersion().map(String::valueOf).orElse(""));

        KeyVaultKey key;
        try {
            log.debug("Getting key '{}' version '{}' from vault '{}'.", cipherName, version, vaultUrl);
            // Only ResourceNotFoundException is translated. Authentication and other service
            // errors propagate unchanged.
            key = getKeyClient().getKey(cipherName, keyVersion);
        } catch (ResourceNotFoundException e) {
            throw new KeyNotFoundException(cipherName, e.getMessage());
        }

        // Both software-protected and HSM-protected RSA keys are accepted. Anything else, such as
        // an EC key, is rejected with the key's identifier.
        if (!KeyType.RSA.equals(key.getKeyType()) && !KeyType.RSA_HSM.equals(key.getKeyType())) {
            throw new NotSupportKeyType(key.getId());
        }

        // The cipher carries the version the vault reports, not the one requested, so a request
        // for the latest version yields the actual version number.
        return new AzureVaultCipher(cipherName, new CipherVersion(key.getProperties().getVersion()),
            key.getId(), getCryptographyClient(key.getId()));
    }

    /**
     * Synchronized so concurrent first lookups build a single client and fetch a single
     * credential.
     */
    private synchronized KeyClient getKeyClient() {
        if (keyClient == null) {
            credential = tokenCredentialProvider.getTokenCredential();
            KeyClientBuilder builder = new KeyClientBuilder().vaultUrl(vaultUrl).credential(credential);
            if (customUrl) {
                // the vault's challenge names a resource whose host a custom (e.g. local) URL does not end in
                builder.disableChallengeResourceVerification();
            }
            keyClient = builder.buildClient();
        }
        return keyClient;
    }

    private CryptographyClient getCryptographyClient(String keyId) {
        // The identifier names a specific key version, so each version gets its own client.
        return cryptographyClients.computeIfAbsent(keyId, id -> {
            // without key caching both directions run in the vault, with no extra GET of the key
            CryptographyClientBuilder builder = new CryptographyClientBuilder()
                .keyIdentifier(id).credential(credential).disableKeyCaching();
            if (customUrl) {
                builder.disableChallengeResourceVerification();
            }
            return builder.buildClient();
        });
    }
}
