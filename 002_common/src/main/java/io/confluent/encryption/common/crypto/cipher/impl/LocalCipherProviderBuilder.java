/*
 * Turns the key entries of a local provider's configuration into cipher factories and hands them
 * to a new LocalCipherProvider. setup decodes each key's text once and stores a factory under the
 * lower-cased name. The factory builds the cipher from those bytes for whatever name is later
 * requested. Key pairs need both halves; every other type goes through CipherFactory.getCipher.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.EncryptionProperties;
import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherFactory;
import io.confluent.encryption.common.crypto.cipher.handlers.impl.KeyPairCipher;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class LocalCipherProviderBuilder
    extends AbstractCipherProviderBuilder<LocalCipherProvider, LocalCipherProviderBuilder, LocalCipherProviderCfg> {

    // builds the cipher of a configured key under the requested name, keyed by lower-cased name
    private final Map<String, Function<String, Cipher>> keys = new HashMap<>();

    @Override
    protected LocalCipherProviderCfg getConfiguration(EncryptionProperties properties) {
        return new LocalCipherProviderCfg(properties, getPrefix());
    }

    @Override
    protected void setup(LocalCipherProviderCfg cfg) {
        cfg.getKeys().forEach(name -> {
            final String key = cfg.getKey(name);
            final EncryptionCfgKeys.CIPHER_TYPES type = cfg.getKeyType(name);

            if (type == EncryptionCfgKeys.CIPHER_TYPES.KeyPair) {
                final byte[] publicKey = CipherFactory.decodeCipher(key);
                // A key pair without a private key fails here with a NullPointerException naming
                // the key, before its factory is stored.
                final byte[] privateKey = CipherFactory.decodeCipher(
                    Objects.requireNonNull(cfg.getPrivateKey(name), "Private key of '" + name + "' missing."));
                keys.put(name.toLowerCase(), cipherName -> new KeyPairCipher(cipherName, publicKey, privateKey));
            } else {
                // an encrypted private key stays PEM text, its handler parses it
                final byte[] data = type == EncryptionCfgKeys.CIPHER_TYPES.EncryptedPrivateKey
                    ? key.getBytes(StandardCharsets.UTF_8)
                    : CipherFactory.decodeCipher(key);
                // Other types are decoded once by CipherFactory.decodeCipher. Each requested name
                // then gets its own cipher from CipherFactory.getCipher with the stored type.
                keys.put(name.toLowerCase(), cipherName -> CipherFactory.getCipher(cipherName, data, type));
            }
        });
    }

    @Override
    protected LocalCipherProvider getCipherProvider() {
        // The provider receives this builder's map itself, so the factories set up here are the
        // ones it serves.
        return new LocalCipherProvider(
            getPrefix(),
            getDefaultCipherName(),
            getDefaultCipherProperties(),
            keys
        );
    }
}
