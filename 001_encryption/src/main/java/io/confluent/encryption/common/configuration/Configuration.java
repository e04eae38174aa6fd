/*
 * Holds the outcome of resolving serializer or deserializer settings: the merged settings map and
 * the cipher and encryption key prefixes to use with it. The map is stored as passed, not copied.
 */
package io.confluent.encryption.common.configuration;

import java.util.Map;

public class Configuration {
    private final Map<String,?> configuration;
    private final String cipherConfigurationPrefix;
    private final String encryptionConfigurationPrefix;

    public Map<String,?> getConfiguration() {
        return configuration;
    }

    public String getCipherConfigurationPrefix() {
        return cipherConfigurationPrefix;
    }

    public String getEncryptionConfigurationPrefix() {
        return encryptionConfigurationPrefix;
    }

    /**
     * Either prefix may be null, as happens when ConfigurationProvider loads a named configuration
     * from a provider.
     */
    public Configuration(Map<String,?> configuration,
                         String cipherConfigurationPrefix,
                         String encryptionConfigurationPrefix) {
        this.configuration = configuration;
        this.cipherConfigurationPrefix = cipherConfigurationPrefix;
        this.encryptionConfigurationPrefix = encryptionConfigurationPrefix;
    }
}
