/*
 * Creates a fresh AES cipher for a requested name instead of looking keys up. The constructor
 * settles the IV length once. getCipher either returns a cached cipher, or generates one, stamps
 * it with a random UUID and the requested version, optionally attaches a base64 IV as default
 * properties, and stores it. Both getCipher overloads synchronize on the provider, so the cache
 * check, the generation and the put run as one step per call and two threads cannot store
 * different keys for one name.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.Builder;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.crypto.cipher.handlers.impl.AESCipher;
import io.confluent.encryption.common.crypto.cipher.impl.cache.CipherCache;
import io.confluent.encryption.common.exceptions.IVGenerationException;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of CipherProvider that generates AES keys with a random
 * key identifier. Keys of different sizes could be generated, optionally
 * cached and given a random initialization vector.
 */
@Builder(
    value = AESGeneratorCipherProviderBuilder.class,
    Alias = "AESGeneratorCipherProvider"
)
public class AESGeneratorCipherProvider extends AbstractCipherProvider {

    private final static Logger log =
        LoggerFactory.getLogger(AESGeneratorCipherProvider.class);

    private final CipherCache cacheInstance;
    private final int aesKeySize;
    private final boolean cache;
    private final String securityProviderName;
    private final boolean dynamicIV;
    private final int blockSize;

    public AESGeneratorCipherProvider(
        String providerName, int aesKeySize,
        String defaultKey,
        CipherProperties defaultKeyProperties,
        String securityProviderName,
        boolean cache, CipherCache cacheInstance,
        boolean dynamicIV
    ) {
        super(providerName, defaultKey, defaultKeyProperties);

        this.aesKeySize = aesKeySize;
        this.securityProviderName = securityProviderName;
        // Caching is on only when an instance is present, so a null cache instance turns caching
        // off rather than failing later in getCipher.
        this.cache = cache && cacheInstance != null;
        this.cacheInstance = cacheInstance;
        this.dynamicIV = dynamicIV;
        // Stays 0 when dynamic IV is off; only the IV branch of getCipher reads the final value.
        int bSize = 0;

        if (dynamicIV) {
            try {
                // Without a named security provider the platform's default AES implementation
                // reports the block size; with a name, that provider is asked.
                bSize = StringUtils.isEmpty(securityProviderName)
                    ? Cipher.getInstance("AES").getBlockSize()
                    : Cipher.getInstance("AES", securityProviderName).getBlockSize();
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException e) {
                log.error("Error getting block size. IV generation may fail.", e);
                // 16 bytes is the AES block size, so IV generation can still proceed after the
                // lookup failure.
                bSize = 16;
            }
        }

        this.blockSize = bSize;
    }

    @Override
    public synchronized io.confluent.encryption.common.crypto.cipher.Cipher getCipher(String cipherName)
        throws KeyNotFoundException {
        return getCipher(cipherName, io.confluent.encryption.common.crypto.cipher.Cipher.UNKNOWN_VERSION);
    }

    @Override
    public synchronized io.confluent.encryption.common.crypto.cipher.Cipher getCipher(String cipherName, CipherVersion version)
        throws KeyNotFoundException {
        // Presence is checked by name only, and the version goes to the cache lookup; with caching
        // off, every call yields a brand-new key for the same name.
        if (cache && cacheInstance.containsKey(cipherName)) {
            return cacheInstance.get(cipherName, version);
        }

        AESCipher cipher =
            (AESCipher) AESCipher.generateKey(cipherName, this.aesKeySize, this.securityProviderName);
        cipher.setID(UUID.randomUUID().toString());
        cipher.setVersion(version);

        if (dynamicIV) {
            try {
                log.debug("Generating IV for cipher '{}'.", cipherName);
                byte[] iv = new byte[this.blockSize];
                // getInstanceStrong throws NoSuchAlgorithmException when no strong source is
                // available, and that failure becomes IVGenerationException below.
                SecureRandom random = SecureRandom.getInstanceStrong();
                random.nextBytes(iv);

                String ivBase64 = Base64.getEncoder().encodeToString(iv);
                CipherProperties properties = new CipherProperties();
                // The IV is kept as base64 text and "iv.coding" names that encoding, so readers of
                // the default properties can recover the raw bytes.
                properties.put("iv", ivBase64);
                properties.put("iv.coding", "base64");
                cipher.setDefaultCipherProperties(properties);
            } catch (NoSuchAlgorithmException e) {
                log.error("Error generating IV.", e);
                throw new IVGenerationException("Error generating IV.", e);
            }
        }

        if (cache) {
            // The put comes after the IV is attached, so later cache hits return the cipher with
            // the same IV.
            cacheInstance.put(cipherName, cipher);
        }

        return cipher;
    }
}
