/*
 * Holds all cached versions of one cipher, each wrapped in a CacheableCipher so handlers are
 * reused. A TreeMap keeps the versions sorted in reverse of CipherVersion's natural order. A
 * request for Cipher.UNKNOWN_VERSION therefore resolves to the first key, the greatest version,
 * and any other version is matched exactly. Both lookups lock the instance.
 */
package io.confluent.encryption.common.crypto.cipher.impl.cache;

import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

public class VersionedCipherCache {

  // Newest version first
  private final Map<CipherVersion, CacheableCipher> versionedCiphers;

  public VersionedCipherCache(Cipher cipher) {
    versionedCiphers = new TreeMap<>(Comparator.reverseOrder());
    versionedCiphers.put(cipher.getVersion(), new CacheableCipher(cipher));
  }

  public synchronized Cipher getCipher(CipherVersion requestedVersion) {
    // Nothing is loaded here. If the exact version is not cached, get returns null.
    CipherVersion versionToGet = requestedVersion == Cipher.UNKNOWN_VERSION
        ? versionedCiphers.keySet().stream().findFirst().orElse(Cipher.UNKNOWN_VERSION)
        : requestedVersion;

    return versionedCiphers.get(versionToGet);
  }

  public synchronized Cipher getCipher(CipherVersion requestedVersion, Supplier<Cipher> cipherFn) {
    // This should never happen, but just in case...check it again
    if (versionedCiphers.isEmpty()) {
      // This returns the cipher from the supplier itself, not the CacheableCipher stored for it.
      // The caller of this first fill does not go through the handler cache.
      Cipher cipher = cipherFn.get();
      versionedCiphers.put(cipher.getVersion(), new CacheableCipher(cipher));
      return cipher;
    }

    CipherVersion versionToGet = requestedVersion == Cipher.UNKNOWN_VERSION
        ? versionedCiphers.keySet().stream().findFirst().orElse(Cipher.UNKNOWN_VERSION)
        : requestedVersion;

    // cipherFn is only called if the version is not found
    return versionedCiphers.computeIfAbsent(versionToGet, (version) -> new CacheableCipher(cipherFn.get()));
  }

}
