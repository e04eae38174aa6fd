/*
 * Serves ciphers from a map of factories, one per configured key, and caches each cipher it
 * builds. getCipher looks up the factory and throws KeyNotFoundException when there is none.
 * Otherwise it builds the cipher once per requested name through computeIfAbsent.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.Builder;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * An implementation of CipherProvider that holds keys given in its configuration. Names match
 * ignoring case and the cipher keeps the requested name.
 */
@Builder(
    value = LocalCipherProviderBuilder.class,
    Alias = "LocalCipherProvider"
)
public class LocalCipherProvider extends AbstractCipherProvider {

    private final Map<String, Function<String, Cipher>> keys;
    /**
     * Keyed by the requested name as given. So "Alpha" and "alpha" use the same key but get two
     * cached ciphers, each named as asked.
     */
    private final Map<String, Cipher> ciphers = new ConcurrentHashMap<>();

    public LocalCipherProvider(
        String providerName,
        String defaultCipherName,
        CipherProperties defaultCipherProperties,
        Map<String, Function<String, Cipher>> keys
    ) {
        super(providerName, defaultCipherName, defaultCipherProperties);
        this.keys = keys;
    }

    @Override
    public Cipher getCipher(String cipherName) throws KeyNotFoundException {
        // A null name finds no factory and ends in the KeyNotFoundException below.
        Function<String, Cipher> key = cipherName != null ? keys.get(cipherName.toLowerCase()) : null;
        if (key == null) {
            throw new KeyNotFoundException(cipherName,
                String.format("Key '%s' not found in provider '%s'.", cipherName, getName()));
        }
        return ciphers.computeIfAbsent(cipherName, key);
    }
}
