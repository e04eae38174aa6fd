/*
 * Wraps a Cipher and passes every call straight to it, with two exceptions: handlers are memoised,
 * and copies get their own wrapper. Handlers live in a ConcurrentHashMap keyed by the string form
 * of the CipherProperties. Two property objects whose toString output matches therefore share one
 * handler. Each key's handler is created at most once, even when threads race.
 */
package io.confluent.encryption.common.crypto.cipher.impl.cache;

import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheableCipher implements Cipher {

  /**
   * This is the wrapped cipher. Name, ID, data, default properties, user data and version are all
   * read from it and written to it.
   */
  private final Cipher cachedCipher;

  // Handlers created so far, keyed by the string form of their cipher properties
  private final Map<String, CipherHandler> cachedHandler = new ConcurrentHashMap<>();

  public Cipher getCachedCipher() {
    return cachedCipher;
  }

  public CacheableCipher(Cipher cachedCipher) {
    this.cachedCipher = cachedCipher;
  }

  @Override
  public String getName() {
    return cachedCipher.getName();
  }

  @Override
  public EncryptionCfgKeys.CIPHER_TYPES getType() {
    return cachedCipher.getType();
  }

  @Override
  public String getID() {
    return cachedCipher.getID();
  }

  @Override
  public void setID(String ID) {
    cachedCipher.setID(ID);
  }

  @Override
  public CipherProperties getDefaultCipherProperties() {
    return cachedCipher.getDefaultCipherProperties();
  }

  @Override
  public void setDefaultCipherProperties(CipherProperties cipherProperties) {
    cachedCipher.setDefaultCipherProperties(cipherProperties);
  }

  @Override
  public byte[] getData() {
    return cachedCipher.getData();
  }

  @Override
  public void setData(byte[] bytes) {
    cachedCipher.setData(bytes);
  }

  @Override
  public CipherHandler getHandler(CipherProperties cipherProperties) {

    // ConcurrentHashMap.computeIfAbsent runs the factory at most once per key, and later calls
    // return the stored handler. cipherProperties must be non-null because its toString builds the
    // key.
    return cachedHandler.computeIfAbsent(
        cipherProperties.toString(),
        (key) -> cachedCipher.getHandler(cipherProperties)
    );
  }

  @Override
  public Cipher copy() {
    // The copy wraps a copy of the inner cipher and starts with an empty handler map. Handlers
    // cached here are not carried over.
    return new CacheableCipher(cachedCipher.copy());
  }

  @Override
  public <T> void setUserData(String name, T userData) {
    cachedCipher.setUserData(name, userData);
  }

  @Override
  public <T> T getUserData(String name) {
    return cachedCipher.getUserData(name);
  }

  @Override
  public CipherVersion getVersion() {
    return cachedCipher.getVersion();
  }

}
