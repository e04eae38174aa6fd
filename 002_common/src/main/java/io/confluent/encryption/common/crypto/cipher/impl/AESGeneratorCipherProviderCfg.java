/*
 * Kafka AbstractConfig describing the AES generator provider's settings: the optional default key
 * from CipherProviderCfgBuilder, plus security provider name, key size, cache flag, cache name and
 * dynamic IV. The public constructor runs the given map and prefix through
 * ConfigurationUtils.withPrefix before parsing. The builder then reads the parsed values through
 * the public key constants and isDynamicIV.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.ConfigurationUtils;
import io.confluent.encryption.common.crypto.cipher.CipherProviderCfgBuilder;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class AESGeneratorCipherProviderCfg extends AbstractConfig {

    public static String GENERATOR_SYMMETRIC_KEY_SIZE = "provider.symmetric.key.size";
    public static String GENERATOR_SYMMETRIC_KEY_SIZE_DOC = "Symmetric key size.";

    public static String GENERATOR_SECURITY_PROVIDER = "provider.security_provider.name";
    public static String GENERATOR_SECURITY_PROVIDER_DOC =
        "Name of the security provider to use.";

    public static String GENERATOR_DYNAMIC_IV = "provider.dynamic.iv";
    public static String GENERATOR_DYNAMIC_IV_DOC =
        "Generate a new initialization vector each time a new key is generated.";

    public static String GENERATOR_CACHE = "provider.cache";
    public static String GENERATOR_CACHE_DOC = "Cache the generated key for the future " +
        "requests.";

    public static String GENERATOR_CACHE_NAME = "provider.cache.name";
    public static String GENERATOR_CACHE_NAME_DOC =
        "Cache name. The name will be used to find the cache configuration.";

    /**
     * Defaults are no security provider (null), key size 256, caching on, no cache name and
     * dynamic IV off; a value of the wrong type makes AbstractConfig throw ConfigException when
     * the config is created.
     */
    protected static ConfigDef getConfigDef() {
        return
            CipherProviderCfgBuilder.newBuilder()
                .withOptionalDefaultKey()
                .with(cfg -> cfg
                    .define(
                        GENERATOR_SECURITY_PROVIDER,
                        ConfigDef.Type.STRING,
                        null,
                        ConfigDef.Importance.MEDIUM,
                        GENERATOR_SECURITY_PROVIDER_DOC
                    ).define(
                        GENERATOR_SYMMETRIC_KEY_SIZE,
                        ConfigDef.Type.INT,
                        256,
                        ConfigDef.Importance.MEDIUM,
                        GENERATOR_SYMMETRIC_KEY_SIZE_DOC
                    )
                    .define(
                        GENERATOR_CACHE,
                        ConfigDef.Type.BOOLEAN,
                        true,
                        ConfigDef.Importance.MEDIUM,
                        GENERATOR_CACHE_DOC
                    )
                    .define(
                        GENERATOR_CACHE_NAME,
                        ConfigDef.Type.STRING,
                        null,
                        ConfigDef.Importance.MEDIUM,
                        GENERATOR_CACHE_NAME_DOC
                    )
                    .define(
                        GENERATOR_DYNAMIC_IV,
                        ConfigDef.Type.BOOLEAN,
                        false,
                        ConfigDef.Importance.MEDIUM,
                        GENERATOR_DYNAMIC_IV_DOC
                    )
                )
                .build();
    }

    /**
     * Returns false unless the property is set, since the definition defaults it to false.
     */
    public boolean isDynamicIV() {
        return getBoolean(GENERATOR_DYNAMIC_IV);
    }

    public AESGeneratorCipherProviderCfg(Map<?, ?> originals, String prefix) {
        // Parsing happens in the protected constructor, against a ConfigDef that is rebuilt on
        // each call.
        this(ConfigurationUtils.withPrefix(originals, prefix));
    }

    protected AESGeneratorCipherProviderCfg(Map<?, ?> originals) {
        // The third argument is AbstractConfig's doLog flag, so the parsed values are logged when
        // the config is created.
        super(getConfigDef(), originals, true);
    }
}
