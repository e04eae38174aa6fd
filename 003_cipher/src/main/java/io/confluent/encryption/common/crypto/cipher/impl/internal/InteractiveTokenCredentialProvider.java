/*
 * Builds an Azure credential that signs the user in through a browser, set up only with the client
 * id given at construction. A fresh credential is built on each getTokenCredential call.
 */
package io.confluent.encryption.common.crypto.cipher.impl.internal;

import com.azure.core.credential.TokenCredential;
import com.azure.identity.InteractiveBrowserCredentialBuilder;

import io.confluent.encryption.common.crypto.cipher.impl.TokenCredentialProvider;

public class InteractiveTokenCredentialProvider implements TokenCredentialProvider {

    private final String azureVaultClientID;

    public InteractiveTokenCredentialProvider(String azureVaultClientID) {
        this.azureVaultClientID = azureVaultClientID;
    }

    @Override
    public TokenCredential getTokenCredential() {
        return new InteractiveBrowserCredentialBuilder()
                .clientId(azureVaultClientID)
                .build();
    }

}
