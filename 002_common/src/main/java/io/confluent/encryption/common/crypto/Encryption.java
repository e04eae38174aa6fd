/*
 * Resolves cipher providers through the scope registry on every call: a named provider directly,
 * the default provider by trying the configured prefixes in order. It runs encryption, decryption,
 * signing and verification through cipher handlers. Each operation first asks the handler whether
 * it supports the operation and, if not, throws an exception carrying the key's name.
 */
package io.confluent.encryption.common.crypto;

import io.confluent.encryption.common.configuration.ScopeRegistry;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherProvider;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.exceptions.CipherProviderNotFoundException;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;
import io.confluent.encryption.common.exceptions.SigningException;
import io.confluent.encryption.common.exceptions.UnsupportedKeyException;
import io.confluent.encryption.common.exceptions.VerifyException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point to the cipher providers: finds ciphers by provider and name, and encrypts,
 * decrypts, signs and verifies with them. A null or empty provider name means the default provider.
 */
public class Encryption {

    private static final Logger LOGGER = LoggerFactory.getLogger(Encryption.class);

    private final ScopeRegistry registry;
    private final Map<String, ?> properties;
    /**
     * Prefixes tried in order when resolving the default provider; the error message reads the
     * first entry.
     */
    private final List<String> prefixes;

    /**
     * Package-private, so instances come from the builder, which supplies the prefix list and an
     * empty map when no properties were given.
     */
    Encryption(ScopeRegistry registry, Map<String, ?> properties, List<String> prefixes) {
        this.registry = registry;
        this.properties = properties;
        this.prefixes = prefixes;
    }

    public ScopeRegistry getRegistry() {
        return registry;
    }

    /**
     * Fixed to UTF-8, which is used to turn decrypted bytes back into text.
     */
    public Charset getStringEncoding() {
        return StandardCharsets.UTF_8;
    }

    public byte[] encrypt(CipherHandler handler, byte[] data) {
        // Checked before calling the handler, so an unsupported key fails with that key's name.
        if (handler.encryptionUnsupported()) {
            throw new UnsupportedKeyException(handler.getCipher().getName());
        }
        return handler.encrypt(data);
    }

    public byte[] decrypt(CipherHandler handler, byte[] data) {
        if (handler.decryptionUnsupported()) {
            throw new UnsupportedKeyException(handler.getCipher().getName());
        }
        return handler.decrypt(data);
    }

    /**
     * Decrypts base64 text into a string.
     */
    public String decrypt(CipherHandler handler, String data) {
        // Expects base64 ciphertext: text "AAEC" decodes to bytes 00 01 02, which are decrypted
        // and read back as UTF-8; invalid base64 throws IllegalArgumentException.
        return new String(decrypt(handler, Base64.getDecoder().decode(data)), getStringEncoding());
    }

    public Cipher getCipher(String providerName, String cipherName) {
        // UNKNOWN_VERSION selects the version-less lookup.
        return getCipher(providerName, cipherName, Cipher.UNKNOWN_VERSION);
    }

    /**
     * Returns the named cipher of the provider, its default cipher for a null or empty name.
     *
     * @throws CipherProviderNotFoundException if the provider is not configured
     * @throws KeyNotFoundException if the provider has no such cipher
     */
    public Cipher getCipher(String providerName, String cipherName, CipherVersion version) {
        CipherProvider provider = getProvider(providerName);
        // An empty name takes the provider's default cipher. The UNKNOWN_VERSION sentinel,
        // compared by identity, asks by name only. Any other version asks by name and version,
        // which providers without versions ignore.
        Cipher cipher = StringUtils.isEmpty(cipherName) ? provider.getDefaultCipher()
                : version == Cipher.UNKNOWN_VERSION ? provider.getCipher(cipherName)
                : provider.getCipher(cipherName, version);
        // A null from the provider, including a null default cipher, becomes KeyNotFoundException;
        // with an empty name, the message shows that empty or null name.
        if (cipher == null) {
            throw new KeyNotFoundException(cipherName, String.format(
                    "Key '%s' not found in provider '%s'.", cipherName, provider.getName()));
        }
        return cipher;
    }

    public byte[] sign(byte[] data) {
        return sign(getDefaultHandler(), data);
    }

    public byte[] sign(String providerName, String cipherName, CipherProperties properties, byte[] data) {
        return sign(getHandler(providerName, cipherName, properties), data);
    }

    public boolean verify(byte[] signature, byte[] data) {
        return verify(getDefaultHandler(), signature, data);
    }

    public boolean verify(String providerName, String cipherName, CipherProperties properties,
                          byte[] signature, byte[] data) {
        return verify(getHandler(providerName, cipherName, properties), signature, data);
    }

    private byte[] sign(CipherHandler handler, byte[] data) {
        if (!handler.canSign()) {
            String name = handler.getCipher().getName();
            throw new SigningException(name, String.format("Key '%s' cannot sign.", name));
        }
        return handler.sign(data);
    }

    private boolean verify(CipherHandler handler, byte[] signature, byte[] data) {
        if (!handler.canVerify()) {
            String name = handler.getCipher().getName();
            throw new VerifyException(name, String.format("Key '%s' cannot verify.", name));
        }
        return handler.verify(signature, data);
    }

    private CipherHandler getDefaultHandler() {
        CipherProvider provider = getProvider(null);
        // The default handler uses the provider's default properties, while named lookups use the
        // caller's properties.
        return provider.getDefaultCipher().getHandler(provider.getDefaultCipherProperties());
    }

    private CipherHandler getHandler(String providerName, String cipherName, CipherProperties properties) {
        return getCipher(providerName, cipherName)
                .getHandler(properties != null ? properties : new CipherProperties());
    }

    private CipherProvider getProvider(String providerName) {
        CipherProvider provider = null;
        if (StringUtils.isEmpty(providerName)) {
            // Tries each prefix in order, passing it with the name and class key patterns, and
            // stops at the first non-null provider; for a builder prefix "p", the order is "p"
            // then "p.encryption".
            for (int idx = 0; provider == null && idx < prefixes.size(); idx++) {
                provider = registry.getOrCreate(EncryptionCfgKeys.PROVIDER_CFG_KEY,
                        EncryptionCfgKeys.PROVIDER_CLASS, prefixes.get(idx), properties);
            }
        } else {
            // A given provider name is used directly as the registry entry, with no prefix
            // applied.
            provider = registry.getOrCreate(providerName, EncryptionCfgKeys.PROVIDER_CLASS, properties);
        }
        if (provider == null) {
            // The default-case message formats the name key with the first prefix, for example
            // "encryption.provider.name" when no prefix was configured.
            String msg = StringUtils.isEmpty(providerName)
                    ? String.format("No default cipher provider configured in '%s'.",
                        String.format(EncryptionCfgKeys.PROVIDER_CFG_KEY, prefixes.get(0)))
                    : String.format("Cipher provider '%s' not configured.", providerName);
            LOGGER.debug(msg);
            throw new CipherProviderNotFoundException(providerName, msg);
        }
        return provider;
    }
}
