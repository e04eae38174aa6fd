package io.confluent.encryption.common.crypto.cipher;

import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

/**
 * A named key with its type, identifier, version and default properties; it hands out the
 * {@link CipherHandler} that does the cryptographic work.
 */
public interface Cipher {

  /**
   * The version of a cipher whose version is not known, compared by identity.
   */
  CipherVersion UNKNOWN_VERSION = CipherVersion.unknown();

  String getName();

  EncryptionCfgKeys.CIPHER_TYPES getType();

  String getID();

  void setID(String ID);

  CipherProperties getDefaultCipherProperties();

  void setDefaultCipherProperties(CipherProperties cipherProperties);

  byte[] getData();

  void setData(byte[] bytes);

  /**
   * Returns a handler for this cipher, the given properties override the default ones.
   */
  CipherHandler getHandler(CipherProperties cipherProperties);

  Cipher copy();

  <T> void setUserData(String name, T userData);

  <T> T getUserData(String name);

  CipherVersion getVersion();
}
