package io.confluent.encryption.common.crypto.cipher.handlers;

import io.confluent.encryption.common.crypto.cipher.Cipher;

/**
 * Does the cryptographic work of a cipher with a given set of properties.
 */
public interface CipherHandler {

  Cipher getCipher();

  CipherProperties getProperties();

  boolean encryptionUnsupported();

  byte[] encrypt(byte[] data);

  boolean decryptionUnsupported();

  byte[] decrypt(byte[] data);

  boolean canSign();

  byte[] sign(byte[] data);

  boolean canVerify();

  boolean verify(byte[] signature, byte[] data);
}
