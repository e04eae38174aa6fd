/*
 * Declares the optional subject name the default provider uses to look up classifications in the
 * schema registry, read from raw properties or after a configuration prefix is applied.
 */
package io.confluent.encryption.common.encoding.fields.common.classifications.impl;

import io.confluent.encryption.common.configuration.ConfigurationUtils;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class DefaultClassificationsProviderCfg extends AbstractConfig {

    public static final String SUBJECT_KEY = "encryption.classifications.name";
    public static final String SUBJECT_DOC =
        "Name of the subject used to retrieve the data classifications from schema registry.";

    protected static ConfigDef getConfigDef() {
        // With a null default the key may be absent, and an absent or empty value leaves
        // classifications disabled in DefaultClassificationsProvider.
        return new ConfigDef()
            .define(SUBJECT_KEY, ConfigDef.Type.STRING, null, ConfigDef.Importance.MEDIUM, SUBJECT_DOC);
    }

    public DefaultClassificationsProviderCfg(Map<?, ?> originals) {
        super(getConfigDef(), originals, true);
    }

    public DefaultClassificationsProviderCfg(String configurationPrefix, Map<?, ?> originals) {
        super(getConfigDef(), ConfigurationUtils.withPrefix(originals, configurationPrefix), true);
    }
}
