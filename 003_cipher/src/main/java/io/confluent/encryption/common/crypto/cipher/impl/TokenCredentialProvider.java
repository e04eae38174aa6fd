package io.confluent.encryption.common.crypto.cipher.impl;

import com.azure.core.credential.TokenCredential;

/**
 * Supplies the Azure credential with which {@link AzureCipherProvider} authenticates to the Key Vault.
 */
public interface TokenCredentialProvider {

    TokenCredential getTokenCredential();

}
