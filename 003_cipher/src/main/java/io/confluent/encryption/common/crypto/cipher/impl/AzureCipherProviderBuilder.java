/*
 * Reads an Azure Key Vault provider's configuration into a vault URL, a flag saying whether that
 * URL was given directly, and a token credential provider. It then builds an AzureCipherProvider
 * from them with the common default-key settings. setup checks the vault location first, then
 * picks the credential kind from the configured type.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.EncryptionProperties;
import io.confluent.encryption.common.crypto.cipher.impl.internal.ClientCertificateCredentialProvider;
import io.confluent.encryption.common.crypto.cipher.impl.internal.ClientSecretTokenCredentialProvider;
import io.confluent.encryption.common.crypto.cipher.impl.internal.DefaultTokenCredentialProvider;
import io.confluent.encryption.common.crypto.cipher.impl.internal.InteractiveTokenCredentialProvider;
import io.confluent.encryption.common.crypto.cipher.impl.internal.ManagedIdentityTokenCredentialProvider;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.config.ConfigException;

import static io.confluent.encryption.common.crypto.cipher.impl.AzureCipherProviderCfg.*;

public class AzureCipherProviderBuilder
    extends AbstractCipherProviderBuilder<AzureCipherProvider, AzureCipherProviderBuilder, AzureCipherProviderCfg> {

    private String vaultUrl;
    private boolean customUrl;
    private TokenCredentialProvider tokenCredentialProvider;

    @Override
    protected AzureCipherProviderCfg getConfiguration(EncryptionProperties properties) {
        return new AzureCipherProviderCfg(properties, getPrefix());
    }

    @Override
    protected void setup(AzureCipherProviderCfg cfg) {
        String url = cfg.getString(VAULT_CUSTOM_URL);
        String vaultName = cfg.getString(VAULT_NAME);
        // At least one of the two is required. This is checked before anything else is read.
        if (StringUtils.isEmpty(url) && StringUtils.isEmpty(vaultName)) {
            throw new ConfigException(String.format("Provider '%s' needs %s or %s.",
                getPrefix(), VAULT_NAME, VAULT_CUSTOM_URL));
        }
        // A custom URL wins over a vault name when both are set. It also marks the URL as custom,
        // so the provider relaxes the challenge check.
        this.customUrl = StringUtils.isNotEmpty(url);
        this.vaultUrl = customUrl ? url : String.format("https://%s.vault.azure.net", vaultName);

        // Read once and shared: the secret and certificate cases use both, and the interactive
        // case uses only the client ID.
        String clientId = cfg.getString(VAULT_CLIENT_ID);
        String tenantId = cfg.getString(VAULT_TENANT_ID);
        // Matched in lower case with the root locale, so ClientSecret and CLIENTSECRET both select
        // the client-secret case whatever the JVM's default locale.
        switch (cfg.getString(VAULT_CREDENTIAL_TYPE).toLowerCase(Locale.ROOT)) {
            case "clientsecret":
                tokenCredentialProvider = new ClientSecretTokenCredentialProvider(
                    clientId, cfg.getPassword(VAULT_CLIENT_SECRET), tenantId);
                break;
            case "clientcertificate":
                tokenCredentialProvider = new ClientCertificateCredentialProvider(
                    clientId, tenantId, cfg.getString(VAULT_CERTIFICATE_PATH),
                    cfg.getPassword(VAULT_CERTIFICATE_PASSWORD), cfg.getBoolean(VAULT_CERTIFICATE_SEND_CHAIN));
                break;
            case "managedidentity":
                // Managed identity reads its own client ID entry instead of the shared one.
                tokenCredentialProvider = new ManagedIdentityTokenCredentialProvider(
                    cfg.getString(VAULT_MANAGED_CLIENT_ID));
                break;
            case "interactive":
                tokenCredentialProvider = new InteractiveTokenCredentialProvider(clientId);
                break;
            default:
                // Any other value falls back to the default credential without an error.
                tokenCredentialProvider = new DefaultTokenCredentialProvider();
        }
    }

    @Override
    protected AzureCipherProvider getCipherProvider() {
        return new AzureCipherProvider(
            getPrefix(),
            getDefaultCipherName(),
            getDefaultCipherProperties(),
            vaultUrl,
            customUrl,
            tokenCredentialProvider
        );
    }
}
