/*
 * Base provider holding the provider name, the default cipher name and lazily created defaults.
 * Subclasses supply getCipher; getDefaultCipher calls it on first use and keeps the result for the
 * provider's lifetime.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherProvider;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

import java.util.Objects;

public abstract class AbstractCipherProvider implements CipherProvider {

    private final String defaultCipherName;
    private final String name;
    private volatile Cipher defaultCipher;
    private volatile CipherProperties defaultCipherProperties;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDefaultCipherName() {
        return defaultCipherName;
    }

    protected AbstractCipherProvider(
        String providerName,
        String defaultCipherName,
        CipherProperties defaultCipherProperties
    ) {
        // A null provider name fails at construction with NullPointerException; the default name
        // and the default properties may be null.
        Objects.requireNonNull(providerName);
        this.name = providerName;
        this.defaultCipherName = defaultCipherName;
        this.defaultCipherProperties = defaultCipherProperties;
    }

    @Override
    public Cipher getDefaultCipher() {
        // Double-checked locking on the volatile field means that only the first callers enter the
        // lock and call getCipher. A failing getCipher leaves the field null, so the next call
        // retries.
        if (defaultCipher == null) {
            synchronized (this) {
                if (defaultCipher == null) {
                    defaultCipher = getCipher(defaultCipherName);
                }
            }
        }

        return defaultCipher;
    }

    @Override
    public CipherProperties getDefaultCipherProperties() {
        if (defaultCipherProperties == null) {
            synchronized (this) {
                if (defaultCipherProperties == null) {
                    defaultCipherProperties = new CipherProperties();
                }
            }
        }

        return defaultCipherProperties;
    }
}
