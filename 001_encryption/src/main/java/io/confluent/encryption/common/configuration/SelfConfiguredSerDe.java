/*
 * Base for serializers and deserializers whose settings are resolved before use. Every configure
 * overload funnels into the four-argument form, filling missing prefixes with null and isKey with
 * false. That form asks ConfigurationProvider to merge stack settings, any named remote
 * configuration and upgrades, then hands the result to the subclass through doConfiguration.
 */
package io.confluent.encryption.common.configuration;

import java.util.Map;

// Class to implement chained configuration.
public abstract class SelfConfiguredSerDe {
    protected SelfConfiguredSerDe() {

    }

    public void configure(Map<String, ?> map) {
        configure(map, false, null,  null);
    }

    public void configure(Map<String, ?> configs, boolean isKey, String cipherConfigurationPrefix) {
        configure(configs, isKey, cipherConfigurationPrefix, null);
    }
    public void configure(
            Map<String, ?> configs,
            boolean isKey) {
        configure(configs, isKey, null,  null);
    }

    public void configure(
            Map<String, ?> configs,
            boolean isKey,
            String cipherConfigurationPrefix,
            String encryptionConfigurationPrefix) {

        // Get all configuration information.
        final Configuration configuration =
                ConfigurationProvider.getConfiguration(
                        configs,
                        cipherConfigurationPrefix,
                        encryptionConfigurationPrefix);

        // Passes the prefixes held in the returned Configuration rather than the arguments,
        // because loading a named configuration resets both to null.
        doConfiguration(
                configuration.getConfiguration(),
                isKey,
                configuration.getCipherConfigurationPrefix(),
                configuration.getEncryptionConfigurationPrefix());
    }

    protected abstract void doConfiguration(
            Map<String, ?> configs,
            boolean isKey,
            String cipherConfigurationPrefix,
            String encryptionConfigurationPrefix);
}
