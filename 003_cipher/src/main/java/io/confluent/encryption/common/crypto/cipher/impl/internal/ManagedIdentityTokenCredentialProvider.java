/*
 * Builds an Azure managed identity credential, using the stored client id to choose which identity
 * is used. A fresh credential is built on every getTokenCredential call.
 */
package io.confluent.encryption.common.crypto.cipher.impl.internal;

import com.azure.core.credential.TokenCredential;
import com.azure.identity.ManagedIdentityCredentialBuilder;

import io.confluent.encryption.common.crypto.cipher.impl.TokenCredentialProvider;

public class ManagedIdentityTokenCredentialProvider implements TokenCredentialProvider {

    private final String managedClientID;

    public ManagedIdentityTokenCredentialProvider(String managedClientID) {
        this.managedClientID = managedClientID;
    }

    @Override
    public TokenCredential getTokenCredential() {
        return new ManagedIdentityCredentialBuilder()
                .clientId(managedClientID)
                .build();
    }

}
