/*
 * Wrapper provider that forwards the default cipher, default name, default properties and
 * single-name lookups to a required nested provider; subclasses add behaviour around those calls.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherProvider;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNestedCipherProvider extends AbstractCipherProvider {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(AbstractNestedCipherProvider.class);

    private final CipherProvider nestedProvider;

    public CipherProvider getNestedProvider() {
        return nestedProvider;
    }

    public AbstractNestedCipherProvider(
        String name,
        CipherProvider nestedProvider
    ) {
        // The base receives a null default name and null properties, since the overrides below
        // answer from the nested provider instead.
        super(name, null, null);

        // A missing nested provider fails at construction, so the forwarding methods never see
        // null.
        Objects.requireNonNull(nestedProvider);
        this.nestedProvider = nestedProvider;
    }

    @Override
    public Cipher getDefaultCipher() {
        // Bypasses the base class's lazy caching, so each call reaches the nested provider.
        return nestedProvider.getDefaultCipher();
    }

    @Override
    public String getDefaultCipherName() {
        return nestedProvider.getDefaultCipherName();
    }

    @Override
    public CipherProperties getDefaultCipherProperties() {
        return nestedProvider.getDefaultCipherProperties();
    }

    @Override
    public Cipher getCipher(String cipherName) throws KeyNotFoundException {
        return nestedProvider.getCipher(cipherName);
    }
}
