/*
 * Lets several callers share one cached cipher provider: the class is marked singleton-scoped, and
 * every lookup holds the instance lock before it reaches the CachedCipherProvider logic. A lookup
 * by name asks the parent's versioned lookup for Cipher.UNKNOWN_VERSION. The default cipher is
 * found through the parent's single-name lookup.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.Builder;
import io.confluent.encryption.common.configuration.Scope;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherProvider;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;

@Builder(value = SharedCachedCipherProviderBuilder.class, Alias = "SharedCachedCipherProvider")
@Scope(Scope.Scopes.Singleton)
public class SharedCachedCipherProvider extends CachedCipherProvider {

  public SharedCachedCipherProvider(String providerName, int expiry, int maxSize, CipherProvider nestedProvider) {
    super(providerName, expiry, maxSize, nestedProvider);
  }


  @Override
  public synchronized Cipher getDefaultCipher() {
    // This calls the parent's one-argument getCipher directly, not the override below, so the
    // parent's own handling of a name without a version applies.
    return super.getCipher(getDefaultCipherName());
  }

  @Override
  public synchronized Cipher getCipher(String cipherName) throws KeyNotFoundException {
    // Cipher.UNKNOWN_VERSION lets the parent pick the version. Because synchronized is reentrant,
    // any calls back into this object from the parent do not block.
    return super.getCipher(cipherName, Cipher.UNKNOWN_VERSION);
  }

  @Override
  public synchronized Cipher getCipher(String cipherName, CipherVersion version) throws KeyNotFoundException {
    return super.getCipher(cipherName, version);
  }

}
