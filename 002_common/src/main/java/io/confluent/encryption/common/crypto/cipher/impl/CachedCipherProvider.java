/*
 * Wraps another provider with a Guava cache keyed by cipher name, each entry a
 * VersionedCipherCache seeded with the first cipher loaded for that name. A lookup gets or creates
 * the entry, then asks it for the requested version, loading from the nested provider on a miss.
 * Entries expire a fixed number of seconds after they are written. Loader failures are unwrapped
 * so KeyNotFoundException reaches callers unchanged.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import io.confluent.encryption.common.configuration.Builder;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherProvider;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.impl.cache.VersionedCipherCache;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder(
    value =  CachedCipherProviderBuilder.class ,
    Alias = "CacheCipherProvider"
)
public class CachedCipherProvider extends AbstractNestedCipherProvider {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(CachedCipherProvider.class);

    private final Cache<String, VersionedCipherCache> cache;

    public CachedCipherProvider(
        String name,
        int expiry,
        int maxSize,
        CipherProvider nestedProvider

    ) {
        super(name, nestedProvider);

        // Guava rejects a negative size or expiry with IllegalArgumentException. A maximum size of
        // 0 evicts each entry right after it loads, so every lookup reaches the nested provider.
        this.cache =
            CacheBuilder.newBuilder()
            .maximumSize(maxSize)
            .expireAfterWrite(expiry, TimeUnit.SECONDS)
            .build();
    }

    @Override
    public Cipher getDefaultCipher() {
        // Goes through this cache instead of the nested provider's default cipher, so the default
        // is cached and expires like any other name.
        return getCipher(getDefaultCipherName());
    }

    @Override
    public synchronized Cipher getCipher(String cipherName)
        throws KeyNotFoundException {
        return getCipher(cipherName, Cipher.UNKNOWN_VERSION);
    }

    @Override
    public Cipher getCipher(String cipherName, CipherVersion version)
        throws KeyNotFoundException {
        try {
            LOGGER.debug("Getting cached cipher '{}' version '{}'.", cipherName, version);
            VersionedCipherCache versionedCipherCache =
                cache.get(cipherName, () -> initVersionedCipherCache(cipherName, version));

            return versionedCipherCache.getCipher(
                version, () -> loadCipher(cipherName, version));
        } catch (ExecutionException e) {
            // Guava wraps checked exceptions from a loader in ExecutionException; they are logged
            // and rethrown unchecked.
            LOGGER.error(e.toString());
            throw new RuntimeException(e);
        } catch (UncheckedExecutionException e) {
            // Unchecked loader exceptions arrive wrapped in UncheckedExecutionException, and a
            // KeyNotFoundException is unwrapped. Because Guava stores no failed load, the next
            // lookup of that name asks the nested provider again.
            if (e.getCause() instanceof KeyNotFoundException) {
                throw (KeyNotFoundException) e.getCause();
            } else {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    private Cipher loadCipher(String cipherName, CipherVersion version) {
        try {
            LOGGER.debug("Getting cipher '{}' version '{}'", cipherName, version);
            Cipher cipher = getNestedProvider().getCipher(cipherName, version);

            // A null from the nested provider becomes KeyNotFoundException, which this method
            // throws without a throws clause, so it is unchecked.
            if (cipher == null) {
                throw new KeyNotFoundException(cipherName,
                    String.format("Key '%s' with version '%s' not found.",
                        cipherName, version));
            }

            return cipher;
        } catch (KeyNotFoundException e) {
            throw e;
        } catch (Throwable e) {
            LOGGER.error("Error loading cipher '{}'.", cipherName, e);
            throw new RuntimeException(e);
        }
    }

    private VersionedCipherCache initVersionedCipherCache(String cipherName,
                                                          CipherVersion version) {
        try {
            Cipher cipher = loadCipher(cipherName, version);
            return new VersionedCipherCache(cipher);
        } catch (KeyNotFoundException e) {
            throw e;
        } catch (Throwable e) {
            LOGGER.trace("Error loading cipher '{}'.", cipherName, e);
            throw new RuntimeException(e);
        }
    }
}
