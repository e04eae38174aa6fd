/*
 * Declares the single optional setting that names the classifications provider class, readable
 * either from the raw properties or from the properties after a configuration prefix is applied
 * through ConfigurationUtils.
 */
package io.confluent.encryption.common.encoding.fields.common.classifications;

import io.confluent.encryption.common.configuration.ConfigurationUtils;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class ClassificationsProviderFactoryCfg extends AbstractConfig {

    public static final String PROVIDER_CLASS = "encryption.classifications.class";
    public static final String PROVIDER_CLASS_DOC =
        "Classifications provider class.";

    protected static ConfigDef getConfigDef() {
        // The CLASS type with a null default makes the setting optional, so an unset key reads
        // back as null instead of failing validation.
        return new ConfigDef()
            .define(PROVIDER_CLASS, ConfigDef.Type.CLASS, null, ConfigDef.Importance.MEDIUM, PROVIDER_CLASS_DOC);
    }

    public ClassificationsProviderFactoryCfg(Map<?, ?> originals) {
        super(getConfigDef(), originals, true);
    }

    public ClassificationsProviderFactoryCfg(String configurationPrefix, Map<?, ?> originals) {
        super(getConfigDef(), ConfigurationUtils.withPrefix(originals, configurationPrefix), true);
    }
}
