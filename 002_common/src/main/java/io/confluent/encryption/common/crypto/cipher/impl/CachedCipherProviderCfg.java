/*
 * Defines and parses the cache settings of a cipher provider. There are two integer entries, an
 * expiry in seconds and a maximum entry count, each with a default, added to the common provider
 * definition with an optional default key.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.ConfigurationUtils;
import io.confluent.encryption.common.crypto.cipher.CipherProviderCfgBuilder;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class CachedCipherProviderCfg extends AbstractConfig {

    public static final String EXPIRY = "provider.expiry";
    public static final String EXPIRY_DOC = "Seconds a cipher stays in the cache.";
    public static final int EXPIRY_DEFAULT = 3600;

    public static final String MAX_SIZE = "provider.max.size";
    public static final String MAX_SIZE_DOC = "Maximum number of ciphers in the cache.";
    public static final int MAX_SIZE_DEFAULT = 1000;

    /**
     * Built once when the class loads and shared by every instance, since these entries do not
     * depend on the given values.
     */
    private static final ConfigDef configDef =
        CipherProviderCfgBuilder.newBuilder()
            .withOptionalDefaultKey()
            .with(cfg -> cfg
                .define(
                    EXPIRY,
                    ConfigDef.Type.INT,
                    EXPIRY_DEFAULT,
                    ConfigDef.Importance.MEDIUM,
                    EXPIRY_DOC
                ).define(
                    MAX_SIZE,
                    ConfigDef.Type.INT,
                    MAX_SIZE_DEFAULT,
                    ConfigDef.Importance.MEDIUM,
                    MAX_SIZE_DOC
                )
            )
            .build();

    public CachedCipherProviderCfg(Map<?, ?> originals, String name) {
        // The originals pass through ConfigurationUtils.withPrefix with the provider's name before
        // parsing.
        this(ConfigurationUtils.withPrefix(originals, name));
    }

    protected CachedCipherProviderCfg(Map<?, ?> originals) {
        // The last argument makes AbstractConfig log the parsed values.
        super(configDef, originals, true);
    }
}
