package io.confluent.encryption.common.crypto.cipher;

import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;

/**
 * Provides ciphers by name.
 */
public interface CipherProvider {

  String getName();

  String getDefaultCipherName();

  Cipher getDefaultCipher();

  CipherProperties getDefaultCipherProperties();

  /**
   * Returns the cipher of the given name.
   *
   * @throws KeyNotFoundException if this provider does not hold the key
   */
  Cipher getCipher(String cipherName) throws KeyNotFoundException;

  /**
   * Returns the cipher of the given name and version; providers without versions ignore it.
   *
   * @throws KeyNotFoundException if this provider does not hold the key
   */
  default Cipher getCipher(String cipherName, CipherVersion version) throws KeyNotFoundException {
    return getCipher(cipherName);
  }
}
