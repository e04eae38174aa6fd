package io.confluent.encryption.common.crypto.cipher.impl;

import com.azure.security.keyvault.keys.cryptography.CryptographyClient;

import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.crypto.cipher.handlers.impl.AbstractCipher;

/**
 * A key pair kept in an Azure Key Vault: one version of a vault key, whose ID is the key
 * identifier (kid). It has no data, since the key never leaves the vault.
 */
public class AzureVaultCipher extends AbstractCipher {

    private final CryptographyClient cryptographyClient;

    public AzureVaultCipher(String name, CipherVersion version, String keyId,
                            CryptographyClient cryptographyClient) {
        super(name, EncryptionCfgKeys.CIPHER_TYPES.KeyPair, null, version);
        setID(keyId);
        this.cryptographyClient = cryptographyClient;
    }

    public CryptographyClient getCryptographyClient() {
        return cryptographyClient;
    }

    @Override
    protected CipherHandler doGetHandler(CipherProperties properties) {
        return new AzureVaultCipherHandler(this, properties);
    }

    @Override
    public Cipher copy() {
        return new AzureVaultCipher(getName(), getVersion(), getID(), cryptographyClient);
    }
}
