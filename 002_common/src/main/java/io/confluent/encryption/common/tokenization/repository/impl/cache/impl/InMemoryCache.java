/*
 * Implements the two-way cache with one Guava cache that holds two entries per pair and expires
 * each entry a fixed number of seconds after it is written.
 */
package io.confluent.encryption.common.tokenization.repository.impl.cache.impl;

import com.google.common.cache.CacheBuilder;

import io.confluent.encryption.common.tokenization.repository.impl.cache.Cache;

import java.util.concurrent.TimeUnit;

public class InMemoryCache implements Cache {

  private static final String BYID_NAMESPACE = "byid.";

  private final com.google.common.cache.Cache<String, String> cache;

  /**
   * The cap is 1000 entries, which is about 500 pairs because each pair takes two entries; a null
   * expiry fails when it is unboxed.
   */
  public InMemoryCache(Integer expiry) {
    cache = CacheBuilder
        .newBuilder()
        .maximumSize(1000)
        .expireAfterWrite(expiry, TimeUnit.SECONDS)
        .build();
  }

  public InMemoryCache(int expiry, int maxSize) {
    cache = CacheBuilder
        .newBuilder()
        .maximumSize(maxSize)
        .expireAfterWrite(expiry, TimeUnit.SECONDS)
        .build();
  }

  @Override
  public String getById(String id) {

    String cachedID = BYID_NAMESPACE + id;
    return cache.getIfPresent(cachedID);
  }

  @Override
  public String getByValue(String value) {
    return cache.getIfPresent(value);
  }

  @Override
  public void set(String id, String value) {
    updateCache(id, value);
  }

  private void updateCache(String id, String value) {
    if (id == null || value == null) {
      return;
    }

    // Pairs with a null side are skipped. set("t1", "alice") stores "byid.t1" to "alice" and
    // "alice" to "t1", and each entry can expire or be evicted on its own.
    cache.put(BYID_NAMESPACE + id, value);
    cache.put(value, id);
  }
}
