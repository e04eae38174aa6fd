/*
 * Builder base for wrapper providers. When configured from properties, it resolves the nested
 * provider from the registry before the normal build runs; otherwise the provider set through
 * withNestedCipherProvider is kept.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.crypto.cipher.CipherProvider;

import java.util.Objects;

import org.apache.kafka.common.config.AbstractConfig;

public abstract class AbstractNestedCipherProviderBuilder<
    T extends CipherProvider,
    TB extends AbstractNestedCipherProviderBuilder<T, TB, TC>,
    TC extends AbstractConfig
    >
    extends AbstractCipherProviderBuilder<T, TB , TC> {

    private CipherProvider nestedCipherProvider;
    public AbstractNestedCipherProviderBuilder() {

    }

    public CipherProvider getNestedCipherProvider() {
        return nestedCipherProvider;
    }

    public TB withNestedCipherProvider(CipherProvider nestedCipherProvider) {
        this.nestedCipherProvider = nestedCipherProvider;
        return (TB) this;
    }

    @Override
    public T build() {
        if (getProperties() != null) {
            Objects.requireNonNull(getPrefix());
            // Replaces any nested provider set in code, using the registry's getOrCreate with the
            // "%s.provider.name" and "%s.provider.class" patterns, the prefix and the properties.
            nestedCipherProvider = getRegistry()
                .getOrCreate(
                    "%s.provider.name",
                    "%s.provider.class",
                    getPrefix(),
                    getProperties()
                );
        }

        return super.build();
    }
}
