/*
 * Reads the field encoder's single setting, which says whether field encryption should leave the
 * original record untouched, from a property map after ConfigurationUtils.withPrefix has applied
 * the encoder's configuration prefix.
 */
package io.confluent.encryption.common.encoding.fields;

import io.confluent.encryption.common.configuration.ConfigurationUtils;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class FieldEncoderConfig extends AbstractConfig {

    public static final String PRESERVE_ORIGINAL_VALUE = "encryption.value.immutable";

    public static final String PRESERVE_ORIGINAL_VALUE_DOC =
            "Specify if the field encryption/tokenization should preserve original object.";

    private static final ConfigDef configDef;
    static {
        // Declared as a boolean defaulting to false, so a missing key yields false and a
        // non-boolean value makes AbstractConfig reject the map.
        configDef = new ConfigDef()
                .define(PRESERVE_ORIGINAL_VALUE, ConfigDef.Type.BOOLEAN, false,
                        ConfigDef.Importance.HIGH,  PRESERVE_ORIGINAL_VALUE_DOC);

    }
    private final String configurationPrefix;

    public String getConfigurationPrefix() {
        return configurationPrefix;
    }

    public boolean getPreserveOriginalValue() {
        return getBoolean(PRESERVE_ORIGINAL_VALUE);
    }


    public FieldEncoderConfig(Map<String, ?> config, String configurationPrefix) {
        // The true argument asks AbstractConfig to log the parsed values.
        super(configDef, ConfigurationUtils.withPrefix(config, configurationPrefix), true);
        this.configurationPrefix = configurationPrefix;
    }

}
