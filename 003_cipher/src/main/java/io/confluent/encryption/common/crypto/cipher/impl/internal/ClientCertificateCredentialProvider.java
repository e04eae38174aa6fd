/*
 * Turns certificate-based client settings into an Azure token credential. The constructor unwraps
 * the Kafka Password into a plain string once. Each call to getTokenCredential builds a new
 * credential from the stored fields, and whether that password is present decides the certificate
 * format.
 */
package io.confluent.encryption.common.crypto.cipher.impl.internal;

import com.azure.core.credential.TokenCredential;
import com.azure.identity.ClientCertificateCredentialBuilder;

import io.confluent.encryption.common.crypto.cipher.impl.TokenCredentialProvider;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.config.types.Password;

public class ClientCertificateCredentialProvider implements TokenCredentialProvider {

    private final String azureVaultClientID;
    private final String certificatePath;
    private final String certificatePassword;
    private final Boolean sendCertificateChain;
    private final String azureVaultTenantID;

    public ClientCertificateCredentialProvider(
            String azureVaultClientID,
            String azureVaultTenantID,
            String certificatePath,
            Password certificatePassword,
            Boolean sendCertificateChain) {
        this.azureVaultClientID = azureVaultClientID;
        this.azureVaultTenantID = azureVaultTenantID;
        this.certificatePath = certificatePath;
        // A null Password is kept as null, which later selects the PEM branch.
        this.certificatePassword = certificatePassword != null ? certificatePassword.value() : null;
        this.sendCertificateChain = sendCertificateChain;
    }

    @Override
    public TokenCredential getTokenCredential() {
        // isEmpty treats null and "" the same way. With no password the path is read as a PEM
        // certificate, otherwise as PFX opened with the password. For example, a null Password
        // gives PEM, and "pw" gives PFX with "pw".
        ClientCertificateCredentialBuilder builder = StringUtils.isEmpty(certificatePassword) ?
                new ClientCertificateCredentialBuilder().pemCertificate(certificatePath)
                : new ClientCertificateCredentialBuilder().pfxCertificate(certificatePath, certificatePassword);
        return builder
                .clientId(azureVaultClientID)
                .tenantId(azureVaultTenantID)
                .sendCertificateChain(sendCertificateChain)
                .build();
    }

}
