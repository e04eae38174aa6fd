/*
 * Represents an encoded RSA private key as a cipher of the PrivateKey type. It builds an
 * RSAPrivateCipherHandler, which reads the key bytes as PKCS#8.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RSAPrivateCipher extends AbstractCipher {
  private static final Logger LOGGER = LoggerFactory.getLogger(RSAPrivateCipher.class);


  public RSAPrivateCipher(final String name,
                          final byte[] key) {
    super(name, EncryptionCfgKeys.CIPHER_TYPES.PrivateKey, key);
  }

  public RSAPrivateCipher(final String name,
                          final byte[] key,
                          final CipherVersion version) {
    super(name, EncryptionCfgKeys.CIPHER_TYPES.PrivateKey, key, version);
  }

  @Override
  public CipherHandler doGetHandler(final CipherProperties properties) {
    return new RSAPrivateCipherHandler(this, properties);
  }

  /**
   * Creates a copy of this cipher.
   *
   * @return the new Cipher which is a copy of this.
   */
  @Override
  public Cipher copy() {
    // The copy keeps this cipher's name, key bytes and version.
    return new RSAPrivateCipher(getName(), getData(), getVersion());
  }

}
