/*
 * Represents an encoded RSA public key as a cipher of the PublicKey type and builds an
 * RSAPublicCipherHandler, which reads the bytes as X.509 to encrypt and to check signatures. Two
 * of the constructors pass null key data to the base class.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RSAPublicCipher extends AbstractCipher {
  private static final Logger LOGGER = LoggerFactory.getLogger(RSAPublicCipher.class);

  public RSAPublicCipher(final String name) {
    super(name, EncryptionCfgKeys.CIPHER_TYPES.PublicKey, null);
  }
  public RSAPublicCipher(final String name,
                         final CipherVersion version) {
    super(name, EncryptionCfgKeys.CIPHER_TYPES.PublicKey, null, version);
  }
  public RSAPublicCipher(final String name,
                         final byte[] key) {
    super(name, EncryptionCfgKeys.CIPHER_TYPES.PublicKey, key);
  }

  public RSAPublicCipher(final String name, final byte[] key, final CipherVersion version) {
    super(name, EncryptionCfgKeys.CIPHER_TYPES.PublicKey, key, version);
  }

  @Override
  protected CipherHandler doGetHandler(final CipherProperties properties) {
    return new RSAPublicCipherHandler(this, properties);
  }

  /**
   * Makes an RSA pair of the given bit size with SHA1PRNG and keeps only the public half, so the
   * private key is gone once this method returns; KeyPairCipher.generateKey keeps both halves.
   */
  public static Cipher generateKey(final String name, final int size) {
    try {
      final KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
      keyGenerator.initialize(size, SecureRandom.getInstance("SHA1PRNG"));
      final KeyPair keyPair = keyGenerator.generateKeyPair();

      return new RSAPublicCipher(name, keyPair.getPublic().getEncoded());
    } catch (final NoSuchAlgorithmException e) {
      LOGGER.error("Error generating RSA Public Key '{}'.", name, e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Creates a copy of this cipher.
   *
   * @return the new Cipher which is a copy of this.
   */
  @Override
  public Cipher copy() {
    // The copy keeps this cipher's name, key bytes and version.
    return new RSAPublicCipher(getName(), getData(), getVersion());
  }
}
