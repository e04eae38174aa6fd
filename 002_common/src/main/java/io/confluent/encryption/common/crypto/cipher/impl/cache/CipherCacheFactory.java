/*
 * Gets a CipherCache from the ScopeRegistry. It passes two key patterns with %s placeholders, for
 * the cache name and the provider class, along with the prefix and the configuration map. The
 * registry decides whether an existing instance is reused.
 */
package io.confluent.encryption.common.crypto.cipher.impl.cache;

import io.confluent.encryption.common.configuration.ScopeRegistry;

import java.util.Map;

public class CipherCacheFactory {

  public static CipherCache getCipherCache(
      ScopeRegistry scopeRegistry, String prefix, Map<String, ?> configuration) {
    String cipherCacheKey = "%s.provider.cache.name";
    String cipherCacheClassKey = "%s.provider.class";

    return scopeRegistry.getOrCreate(
        cipherCacheKey, cipherCacheClassKey, prefix, configuration);
  }

}
