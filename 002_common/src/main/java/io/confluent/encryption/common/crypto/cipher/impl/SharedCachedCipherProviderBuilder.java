/*
 * Builds a SharedCachedCipherProvider from the prefix, expiry, size limit and nested provider that
 * the inherited cached-provider builder holds.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

public class SharedCachedCipherProviderBuilder extends CachedCipherProviderBuilder {

  @Override
  protected CachedCipherProvider getCipherProvider() {
    return new SharedCachedCipherProvider(getPrefix(), expiry, maxSize, getNestedCipherProvider());
  }

}
