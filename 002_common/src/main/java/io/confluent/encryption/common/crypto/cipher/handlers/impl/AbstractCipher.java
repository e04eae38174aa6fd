/*
 * Holds a cipher's identity, key bytes, version and per-cipher settings, and turns a request's
 * properties into a handler. getHandler copies the default properties, overlays the caller's
 * entries and passes the merged copy to the subclass's doGetHandler, so subclasses only build a
 * handler from ready properties. The name and type are fixed at construction. The key bytes,
 * identifier, version and defaults can still be set afterwards.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the ciphers: holds the name, type, key bytes, identifier, version, default properties
 * and user data.
 */
public abstract class AbstractCipher implements Cipher {

  private final String name;
  private final EncryptionCfgKeys.CIPHER_TYPES type;
  /**
   * A concurrent map, so user data can be set and read from several threads. It accepts no null
   * values, which is why setUserData removes the entry instead.
   */
  private final Map<String, Object> userData = new ConcurrentHashMap<>();
  private byte[] data;
  private String id;
  private CipherVersion version;
  private CipherProperties defaultCipherProperties;

  protected AbstractCipher(final String name,
                           final EncryptionCfgKeys.CIPHER_TYPES type,
                           final byte[] data) {
    this(name, type, data, UNKNOWN_VERSION);
  }

  protected AbstractCipher(final String name,
                           final EncryptionCfgKeys.CIPHER_TYPES type,
                           final byte[] data,
                           final CipherVersion version) {
    this.name = name;
    this.type = type;
    this.data = data;
    // A null version passed in becomes UNKNOWN_VERSION, so a newly built cipher does not report
    // null.
    this.version = version != null ? version : UNKNOWN_VERSION;
  }

  /**
   * Creates the handler for the given, already merged, properties.
   */
  protected abstract CipherHandler doGetHandler(CipherProperties properties);

  /**
   * Returns a handler for the default properties overridden by the given ones; neither is changed.
   */
  @Override
  public CipherHandler getHandler(final CipherProperties cipherProperties) {
    final CipherProperties merged = new CipherProperties(defaultCipherProperties);
    if (cipherProperties != null) {
      // Caller entries replace defaults with the same key: defaults {iv: A, transformation: T}
      // with caller {iv: B} give {iv: B, transformation: T}.
      merged.getMap().putAll(cipherProperties.getMap());
    }
    return doGetHandler(merged);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public EncryptionCfgKeys.CIPHER_TYPES getType() {
    return type;
  }

  @Override
  public String getID() {
    return id;
  }

  @Override
  public void setID(final String ID) {
    this.id = ID;
  }

  @Override
  public CipherProperties getDefaultCipherProperties() {
    return defaultCipherProperties;
  }

  @Override
  public void setDefaultCipherProperties(final CipherProperties cipherProperties) {
    this.defaultCipherProperties = cipherProperties;
  }

  @Override
  public byte[] getData() {
    return data;
  }

  @Override
  public void setData(final byte[] bytes) {
    this.data = bytes;
  }

  @Override
  public CipherVersion getVersion() {
    return version;
  }

  public void setVersion(final CipherVersion version) {
    this.version = version;
  }

  @Override
  public <T> void setUserData(final String name, final T userData) {
    if (userData == null) {
      this.userData.remove(name);
    } else {
      this.userData.put(name, userData);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getUserData(final String name) {
    // The cast is unchecked. A stored value of another type fails with ClassCastException where
    // the caller assigns it, not here.
    return (T) userData.get(name);
  }
}
