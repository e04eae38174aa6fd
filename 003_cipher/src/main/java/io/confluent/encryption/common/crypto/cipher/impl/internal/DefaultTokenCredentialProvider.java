/*
 * Returns a new Azure default credential on each call, with no settings of its own, so the Azure
 * library's default chain picks the credential source.
 */
package io.confluent.encryption.common.crypto.cipher.impl.internal;

import com.azure.core.credential.TokenCredential;
import com.azure.identity.DefaultAzureCredentialBuilder;

import io.confluent.encryption.common.crypto.cipher.impl.TokenCredentialProvider;

public class DefaultTokenCredentialProvider implements TokenCredentialProvider {

    @Override
    public TokenCredential getTokenCredential() {
        return new DefaultAzureCredentialBuilder().build();
    }

}
