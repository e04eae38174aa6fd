/*
 * A CipherCache backed by a plain HashMap and registered under the alias InMemoryCipherCache. It
 * keeps one cipher per key name, and put replaces and returns any earlier entry.
 */
package io.confluent.encryption.common.crypto.cipher.impl.cache;

import io.confluent.encryption.common.configuration.Alias;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;

import java.util.HashMap;

@Alias("InMemoryCipherCache")
public class InMemoryCipherCache implements CipherCache {

  /**
   * HashMap is not synchronised, so callers that share one instance across threads must coordinate
   * their own access.
   */
  private final HashMap<String, Cipher> cache = new HashMap<>();

  @Override
  public boolean containsKey(String keyName) {
    return cache.containsKey(keyName);
  }

  @Override
  public Cipher get(String keyName, CipherVersion version) {
    // The version argument is ignored. It returns whatever cipher is stored under the name, or
    // null if there is none.
    return cache.get(keyName);
  }

  @Override
  public Cipher put(String keyName, Cipher cipher) {
    return cache.put(keyName, cipher);
  }

  @Override
  public Cipher remove(String keyName) {
    return cache.remove(keyName);
  }

}
