/*
 * Supplies an Azure token credential built from a client id, client secret and tenant id fixed at
 * construction. Each getTokenCredential call builds a fresh credential.
 */
package io.confluent.encryption.common.crypto.cipher.impl.internal;

import com.azure.core.credential.TokenCredential;
import com.azure.identity.ClientSecretCredentialBuilder;

import io.confluent.encryption.common.crypto.cipher.impl.TokenCredentialProvider;

import org.apache.kafka.common.config.types.Password;

public class ClientSecretTokenCredentialProvider implements TokenCredentialProvider {

    private final String azureVaultClientID;
    private final Password azureVaultClientSecret;
    private final String azureVaultTenantID;

    public ClientSecretTokenCredentialProvider(
            String azureVaultClientID,
            Password azureVaultClientSecret,
            String azureVaultTenantID) {
        this.azureVaultClientID = azureVaultClientID;
        this.azureVaultClientSecret = azureVaultClientSecret;
        this.azureVaultTenantID = azureVaultTenantID;
    }

    @Override
    public TokenCredential getTokenCredential() {
        // The secret is unwrapped only here, so the Password must be non-null when this runs,
        // because value() is called on it directly.
        return new ClientSecretCredentialBuilder()
                .clientSecret(azureVaultClientSecret.value())
                .clientId(azureVaultClientID)
                .tenantId(azureVaultTenantID)
                .build();
    }

}
