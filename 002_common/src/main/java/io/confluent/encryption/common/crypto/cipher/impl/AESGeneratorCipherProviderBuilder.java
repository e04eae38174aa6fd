/*
 * Collects AES generator settings either from fluent with* calls or from prefixed properties read
 * in setup, then builds the provider. The base build() calls getConfiguration, then setup, then
 * getCipherProvider. Settings from properties therefore replace the key size, cache flag, security
 * provider and dynamic IV set earlier in code, while a cache instance already assigned is kept.
 * Each step that finds caching on without an instance supplies one.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.EncryptionProperties;
import io.confluent.encryption.common.crypto.cipher.impl.cache.CipherCache;
import io.confluent.encryption.common.crypto.cipher.impl.cache.CipherCacheFactory;
import io.confluent.encryption.common.crypto.cipher.impl.cache.InMemoryCipherCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AESGeneratorCipherProviderBuilder
    extends AbstractCipherProviderBuilder<AESGeneratorCipherProvider, AESGeneratorCipherProviderBuilder, AESGeneratorCipherProviderCfg> {

    private final static Logger LOGGER =
        LoggerFactory.getLogger(AESGeneratorCipherProviderBuilder.class);

    private int aesKeySize;
    private String securityProviderName;
    private boolean cache;
    private CipherCache cacheInstance;
    private boolean dynamicIV;

    public AESGeneratorCipherProviderBuilder withSecurityProviderName(
        String securityProviderName
    ) {
        this.securityProviderName = securityProviderName;
        return this;
    }

    public AESGeneratorCipherProviderBuilder withAESKeySize(int aesKeySize) {
        this.aesKeySize = aesKeySize;
        return this;
    }

    public AESGeneratorCipherProviderBuilder withCache(boolean cache) {
        this.cache = cache;
        // An in-memory cache is created only if none was set, so calling withCacheInstance(x) and
        // then withCache(true) keeps x.
        if (cache && this.cacheInstance == null) {
            this.cacheInstance = new InMemoryCipherCache();
        }
        return this;
    }

    public AESGeneratorCipherProviderBuilder withDynamicIV(boolean dynamicIV) {
        this.dynamicIV = dynamicIV;
        return this;
    }

    public AESGeneratorCipherProviderBuilder withCacheInstance(
        CipherCache cacheInstance) {
        this.cacheInstance = cacheInstance;
        // Passing null turns caching off; a non-null instance turns it on even after an earlier
        // withCache(false).
        this.cache = cacheInstance != null;
        return this;
    }

    @Override
    protected AESGeneratorCipherProviderCfg getConfiguration(
        EncryptionProperties properties
    ) {
        return new AESGeneratorCipherProviderCfg(properties, getPrefix());
    }

    @Override
    protected void setup(AESGeneratorCipherProviderCfg cfg) {
        this.aesKeySize = cfg.getInt(AESGeneratorCipherProviderCfg.GENERATOR_SYMMETRIC_KEY_SIZE);
        this.cache = cfg.getBoolean(AESGeneratorCipherProviderCfg.GENERATOR_CACHE);
        this.securityProviderName = cfg.getString(AESGeneratorCipherProviderCfg.GENERATOR_SECURITY_PROVIDER);
        this.dynamicIV = cfg.isDynamicIV();

        if (cache && cacheInstance == null) {
            // A configured cache is resolved through CipherCacheFactory from the registry, prefix
            // and properties, and only when no instance was given in code.
            cacheInstance = CipherCacheFactory.getCipherCache(getRegistry(),
                getPrefix(), getProperties());
        }
    }

    @Override
    protected AESGeneratorCipherProvider getCipherProvider() {
        if (cache && cacheInstance == null) {
            LOGGER.debug("Cache is enabled but no cache instance specified. Falling "+
                "back to InMemory cache.");
            // Reached when caching is on but the factory in setup returned no cache; the provider
            // then never receives a null instance with caching enabled.
            cacheInstance = new InMemoryCipherCache();
        }

        return new AESGeneratorCipherProvider(
            getPrefix(),
            this.aesKeySize,
            getDefaultCipherName(),
            getDefaultCipherProperties(),
            securityProviderName,
            cache, cacheInstance,
            dynamicIV
        );
    }
}
