package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.KeyGenerator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A symmetric AES key.
 */
public class AESCipher extends AbstractCipher {
  private static final Logger LOGGER = LoggerFactory.getLogger(AESCipher.class);

  private static final int DEFAULT_KEY_SIZE = 256;

  public AESCipher(final String name, final byte[] key) {
    super(name, EncryptionCfgKeys.CIPHER_TYPES.SymmetricKey, key);
  }

  private AESCipher(final String name, final byte[] key, final CipherVersion version) {
    super(name, EncryptionCfgKeys.CIPHER_TYPES.SymmetricKey, key, version);
  }

  /**
   * Generates a new AES key.
   *
   * @param name the key name
   * @param size the key size in bits, 256 when not positive
   * @param securityProviderName the security provider, or null or empty for the default one
   * @return the new cipher
   */
  public static Cipher generateKey(final String name,
                                   final int size,
                                   final String securityProviderName) {
    try {
      final KeyGenerator keyGenerator = StringUtils.isEmpty(securityProviderName)
          ? KeyGenerator.getInstance("AES")
          : KeyGenerator.getInstance("AES", securityProviderName);
      keyGenerator.init(size > 0 ? size : DEFAULT_KEY_SIZE);

      return new AESCipher(name, keyGenerator.generateKey().getEncoded());
    } catch (final NoSuchAlgorithmException | NoSuchProviderException e) {
      LOGGER.error("Error generating AES Key '{}'.", name, e);
      throw new RuntimeException(e);
    }
  }

  @Override
  protected CipherHandler doGetHandler(final CipherProperties properties) {
    return new AESCipherHandler(this, properties);
  }

  /**
   * Creates a copy of this cipher.
   *
   * @return the new Cipher which is a copy of this.
   */
  @Override
  public Cipher copy() {
    return new AESCipher(getName(), getData(), getVersion());
  }
}
