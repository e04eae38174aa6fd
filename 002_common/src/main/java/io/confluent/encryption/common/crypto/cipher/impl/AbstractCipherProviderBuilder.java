/*
 * Base builder for cipher providers that fixes the build order. When properties are present, it
 * parses them into the subclass's config, takes the default key name and properties from it, lets
 * setup read the rest, and only then asks the subclass for the provider. Without properties, the
 * values from the with* methods are used as given.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.AbstractBuilder;
import io.confluent.encryption.common.configuration.EncryptionProperties;
import io.confluent.encryption.common.crypto.cipher.CipherProvider;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

import java.util.Objects;

import org.apache.kafka.common.config.AbstractConfig;

public abstract class AbstractCipherProviderBuilder<
    T extends CipherProvider,
    TB extends AbstractCipherProviderBuilder<T, TB, TC>,
    TC extends AbstractConfig
    >
    extends AbstractBuilder<T, TB> {

    private String defaultCipherName;
    private CipherProperties defaultCipherProperties;

    public AbstractCipherProviderBuilder() {
    }

    public String getDefaultCipherName() {
        return defaultCipherName;
    }

    public CipherProperties getDefaultCipherProperties() {
        return defaultCipherProperties;
    }

    public TB withDefaultCipherName(String defaultCipherName) {
        this.defaultCipherName = defaultCipherName;
        // The unchecked cast relies on TB being the concrete builder's own type, as the generic
        // bound intends.
        return (TB) this;
    }

    public TB withDefaultCipherProperties(CipherProperties cipherProperties) {
        this.defaultCipherProperties = cipherProperties;
        return (TB) this;
    }

    @Override
    public T build() {
        if (getProperties() != null) {
            // Properties without a prefix fail here with NullPointerException, before any config
            // is parsed.
            Objects.requireNonNull(getPrefix());

            EncryptionProperties properties = new EncryptionProperties(getProperties(),
                getPrefix());

            TC cfg = getConfiguration(properties);
            Objects.requireNonNull(cfg);

            // These overwrite any values given earlier through withDefaultCipherName and
            // withDefaultCipherProperties.
            defaultCipherName = cfg.getString("provider.default.key");
            defaultCipherProperties = new CipherProperties(
                cfg,
                "provider.default.key.properties"
            );

            setup(cfg);
        }
        return getCipherProvider();
    }

    protected abstract TC getConfiguration(EncryptionProperties properties);

    protected abstract void setup(TC configuration);

    protected abstract T getCipherProvider();
}
