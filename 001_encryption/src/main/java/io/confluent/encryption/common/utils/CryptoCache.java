/*
 * Keeps values built on demand for expiryTime seconds after each write, in a Guava cache shared by
 * all callers of one instance; getOrCreate returns the stored value or runs the supplier and
 * stores its result.
 */
package io.confluent.encryption.common.utils;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoCache<C> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CryptoCache.class);

    private final Cache<String, C> cache;

    public CryptoCache(int expiryTime) {
        this.cache = CacheBuilder
            .newBuilder()
            .expireAfterWrite(expiryTime, TimeUnit.SECONDS)
            .build();
    }

    /**
     * Synchronized, so suppliers run one at a time per cache.
     */
    protected synchronized C getOrCreate(String key, Supplier<C> instanceSupplier) {
        try {
            return cache.get(
                key,
                instanceSupplier::get
            );
        } catch (ExecutionException e) {
            LOGGER.error("Error retrieving value '{}'.", key, e);
            throw new RuntimeException(e);
        }
    }
}
