/*
 * Parses the two settings that select a remote configuration: its name and the provider class,
 * which defaults to the schema-registry-backed provider. ConfigurationProvider builds one of
 * these, optionally scoped to the encryption prefix, to read the name and to create the provider.
 */
package io.confluent.encryption.common.configuration;

import io.confluent.encryption.common.configuration.impl.SRConfigurationProvider;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class ConfigurationProviderConfig extends AbstractConfig {

    public static String CONFIGURATION_SUBJECT_NAME_KEY = "encryption.configuration.name";
    public static String CONFIGURATION_SUBJECT_NAME_DOC = "Configuration name";

    public static String CONFIGURATION_CLASS_NAME_KEY = "encryption.configuration.class";
    public static String CONFIGURATION_CLASS_NAME_DOC = "Configuration provider class";


    /**
     * The name defaults to null, so getConfigurationName returns null when the key is absent, and
     * callers treat that as no named configuration.
     */
    protected static ConfigDef getConfigDef () {
        return new ConfigDef()
                .define(CONFIGURATION_SUBJECT_NAME_KEY,
                        ConfigDef.Type.STRING,
                        null,
                        ConfigDef.Importance.HIGH,
                        CONFIGURATION_SUBJECT_NAME_DOC)
                .define(CONFIGURATION_CLASS_NAME_KEY,
                        ConfigDef.Type.CLASS,
                        SRConfigurationProvider.class,
                        ConfigDef.Importance.HIGH,
                        CONFIGURATION_CLASS_NAME_DOC);
    }

    public String getConfigurationName () {
        return getString(CONFIGURATION_SUBJECT_NAME_KEY);
    }

    /**
     * Kafka's getConfiguredInstance creates a new instance on each call and, because
     * ConfigurationProvider is Configurable, configures it with the original settings before
     * returning it.
     */
    public ConfigurationProvider getConfigurationProvider () {
        return getConfiguredInstance(CONFIGURATION_CLASS_NAME_KEY,
          ConfigurationProvider.class);
    }

    public ConfigurationProviderConfig(Map<?, ?> originals) {
        // The third argument asks AbstractConfig to log the parsed values.
        super(getConfigDef(), originals, true);
    }

    public ConfigurationProviderConfig(Map<?, ?> originals, String name) {
        // Rewrites the keys with ConfigurationUtils.withPrefix for the given name before parsing;
        // ConfigurationProvider passes the encryption prefix or null.
        this(ConfigurationUtils.withPrefix(originals, name));
    }
}
