package io.confluent.encryption.common.crypto.cipher.impl;

import com.azure.security.keyvault.keys.cryptography.models.KeyWrapAlgorithm;

import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.crypto.cipher.handlers.impl.AbstractCipherHandler;

/**
 * Wraps and unwraps data keys in the Azure Key Vault with the cipher's vault key. The algorithm
 * is fixed, since the headers do not record it.
 */
public class AzureVaultCipherHandler extends AbstractCipherHandler {

    public static final KeyWrapAlgorithm ALGORITHM = KeyWrapAlgorithm.RSA_OAEP_256;

    public AzureVaultCipherHandler(AzureVaultCipher cipher, CipherProperties properties) {
        super(cipher, properties);
    }

    @Override
    public AzureVaultCipher getCipher() {
        return (AzureVaultCipher) super.getCipher();
    }

    @Override
    public byte[] encrypt(byte[] dataKey) {
        return getCipher().getCryptographyClient().wrapKey(ALGORITHM, dataKey).getEncryptedKey();
    }

    @Override
    public byte[] decrypt(byte[] wrappedKey) {
        return getCipher().getCryptographyClient().unwrapKey(ALGORITHM, wrappedKey).getKey();
    }
}
