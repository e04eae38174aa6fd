/*
 * Builds a CachedCipherProvider around a nested provider. The cache's expiry and maximum size are
 * read from configuration under the builder's prefix.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.EncryptionProperties;

public class CachedCipherProviderBuilder
    extends AbstractNestedCipherProviderBuilder<CachedCipherProvider, CachedCipherProviderBuilder, CachedCipherProviderCfg> {

    /**
     * These start at the configuration defaults, so they hold even when setup is not called.
     */
    protected int expiry = CachedCipherProviderCfg.EXPIRY_DEFAULT;
    protected int maxSize = CachedCipherProviderCfg.MAX_SIZE_DEFAULT;

    @Override
    protected CachedCipherProviderCfg getConfiguration(EncryptionProperties properties) {
        return new CachedCipherProviderCfg(properties, getPrefix());
    }

    @Override
    protected void setup(CachedCipherProviderCfg cfg) {
        // getInt yields the configured value or the default defined in CachedCipherProviderCfg:
        // 3600 seconds and 1000 entries.
        this.expiry = cfg.getInt(CachedCipherProviderCfg.EXPIRY);
        this.maxSize = cfg.getInt(CachedCipherProviderCfg.MAX_SIZE);
    }

    @Override
    protected CachedCipherProvider getCipherProvider() {
        return new CachedCipherProvider(getPrefix(), expiry, maxSize, getNestedCipherProvider());
    }
}
