/*
 * Defines and parses the settings of the Azure Key Vault cipher provider: getConfigDef adds ten
 * vault keys to the definition that CipherProviderCfgBuilder starts with its optional default key,
 * and the constructors hand a map of originals to Kafka's AbstractConfig, which checks each value
 * against that definition. The public constructor first passes the originals and prefix through
 * ConfigurationUtils.withPrefix; the protected one parses the map as given. Every vault key except
 * the credential type and the send-chain flag defaults to null, so each may be left out and then
 * reads back as null.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.ConfigurationUtils;
import io.confluent.encryption.common.crypto.cipher.CipherProviderCfgBuilder;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class AzureCipherProviderCfg extends AbstractConfig {

    /**
     * There is no validator and the default is null, so a config that sets neither this key nor
     * VAULT_CUSTOM_URL still parses. The precedence that the doc string states is left to whatever
     * code reads these values.
     */
    public static String VAULT_NAME = "provider.vault.name";
    public static String VAULT_NAME_DOC = "Key Vault name; the vault URL is https://<name>.vault.azure.net.";

    public static String VAULT_CUSTOM_URL = "provider.vault.custom.url";
    public static String VAULT_CUSTOM_URL_DOC = "Full Key Vault URL. Takes precedence over the vault name.";

    /**
     * CaseInsensitiveValidString only checks the value. A value such as "clientsecret" passes and
     * is stored in that case, so readers must compare ignoring case. When the key is unset, the
     * value is "Default".
     */
    public static String VAULT_CREDENTIAL_TYPE = "provider.vault.credential.type";
    public static String VAULT_CREDENTIAL_TYPE_DOC = "How to authenticate to the Key Vault: Default, " +
        "ClientSecret, ClientCertificate, ManagedIdentity or Interactive.";

    public static String VAULT_CLIENT_ID = "provider.vault.client.id";
    public static String VAULT_CLIENT_ID_DOC =
        "Application (client) id, for the ClientSecret, ClientCertificate and Interactive credentials.";

    /**
     * This key has PASSWORD type, so getPassword returns a Password whose toString shows [hidden],
     * and logged configs do not print the secret. VAULT_CERTIFICATE_PASSWORD works the same way.
     */
    public static String VAULT_CLIENT_SECRET = "provider.vault.client.secret";
    public static String VAULT_CLIENT_SECRET_DOC = "Client secret, for the ClientSecret credential.";

    public static String VAULT_TENANT_ID = "provider.vault.tenant.id";
    public static String VAULT_TENANT_ID_DOC =
        "Tenant id, for the ClientSecret and ClientCertificate credentials.";

    public static String VAULT_CERTIFICATE_PATH = "provider.vault.certificate.path";
    public static String VAULT_CERTIFICATE_PATH_DOC = "Client certificate file, PFX if a password is set, " +
        "otherwise PEM, for the ClientCertificate credential.";

    public static String VAULT_CERTIFICATE_PASSWORD = "provider.vault.certificate.password";
    public static String VAULT_CERTIFICATE_PASSWORD_DOC = "Password of the PFX client certificate.";

    /**
     * The default is false, so getBoolean never gives null. Any string other than true or false,
     * in any case, makes construction throw a ConfigException.
     */
    public static String VAULT_CERTIFICATE_SEND_CHAIN = "provider.vault.certificate.send.chain";
    public static String VAULT_CERTIFICATE_SEND_CHAIN_DOC =
        "Send the certificate chain with the client certificate.";

    public static String VAULT_MANAGED_CLIENT_ID = "provider.vault.managed.client.id";
    public static String VAULT_MANAGED_CLIENT_ID_DOC =
        "Client id of a user-assigned managed identity; unset for the system-assigned identity.";

    /**
     * Builds a new ConfigDef on each call. ConfigDef throws if a key is defined twice, so none of
     * these keys may repeat a key that the builder adds.
     */
    protected static ConfigDef getConfigDef() {
        return
            CipherProviderCfgBuilder.newBuilder()
                .withOptionalDefaultKey()
                .with(cfg -> cfg
                    .define(VAULT_NAME, ConfigDef.Type.STRING, null,
                        ConfigDef.Importance.HIGH, VAULT_NAME_DOC)
                    .define(VAULT_CUSTOM_URL, ConfigDef.Type.STRING, null,
                        ConfigDef.Importance.MEDIUM, VAULT_CUSTOM_URL_DOC)
                    .define(VAULT_CREDENTIAL_TYPE, ConfigDef.Type.STRING, "Default",
                        ConfigDef.CaseInsensitiveValidString.in("Default", "ClientSecret",
                            "ClientCertificate", "ManagedIdentity", "Interactive"),
                        ConfigDef.Importance.HIGH, VAULT_CREDENTIAL_TYPE_DOC)
                    .define(VAULT_CLIENT_ID, ConfigDef.Type.STRING, null,
                        ConfigDef.Importance.MEDIUM, VAULT_CLIENT_ID_DOC)
                    .define(VAULT_CLIENT_SECRET, ConfigDef.Type.PASSWORD, null,
                        ConfigDef.Importance.MEDIUM, VAULT_CLIENT_SECRET_DOC)
                    .define(VAULT_TENANT_ID, ConfigDef.Type.STRING, null,
                        ConfigDef.Importance.MEDIUM, VAULT_TENANT_ID_DOC)
                    .define(VAULT_CERTIFICATE_PATH, ConfigDef.Type.STRING, null,
                        ConfigDef.Importance.MEDIUM, VAULT_CERTIFICATE_PATH_DOC)
                    .define(VAULT_CERTIFICATE_PASSWORD, ConfigDef.Type.PASSWORD, null,
                        ConfigDef.Importance.MEDIUM, VAULT_CERTIFICATE_PASSWORD_DOC)
                    .define(VAULT_CERTIFICATE_SEND_CHAIN, ConfigDef.Type.BOOLEAN, false,
                        ConfigDef.Importance.LOW, VAULT_CERTIFICATE_SEND_CHAIN_DOC)
                    .define(VAULT_MANAGED_CLIENT_ID, ConfigDef.Type.STRING, null,
                        ConfigDef.Importance.MEDIUM, VAULT_MANAGED_CLIENT_ID_DOC)
                )
                .build();
    }

    public AzureCipherProviderCfg(Map<?, ?> originals, String prefix) {
        this(ConfigurationUtils.withPrefix(originals, prefix));
    }

    /**
     * The true flag makes AbstractConfig log the parsed values when it is constructed. An unlisted
     * credential type or a bad boolean throws a ConfigException here.
     */
    protected AzureCipherProviderCfg(Map<?, ?> originals) {
        super(getConfigDef(), originals, true);
    }
}
