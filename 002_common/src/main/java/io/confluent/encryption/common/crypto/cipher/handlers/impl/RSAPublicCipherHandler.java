/*
 * Mirrors RSAPrivateCipherHandler for the public half: it encrypts with the configured
 * transformation, verifies SHA256withRSA signatures and refuses to decrypt. The public key is
 * parsed from X.509 bytes through generatePublicKey. The parsed key and the encryption Cipher are
 * both created lazily under double-checked locking on volatile fields, so one handler can be
 * shared across threads.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.exceptions.VerifyException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RSAPublicCipherHandler extends AbstractCipherHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(RSAPublicCipherHandler.class);
  /**
   * This is the same default as RSAPrivateCipherHandler, so the two halves of a pair use the same
   * padding when the properties give no transformation.
   */
  private static final String DEFAULT_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

  /**
   * When this property is absent or empty, Cipher.getInstance chooses the provider.
   */
  private static final String SECURITY_PROVIDER = "security.provider";

  private volatile Cipher encryptionCipher;
  private final String cipherType;
  private volatile PublicKey cryptoKey;

  private final String securityProvider;

  public RSAPublicCipherHandler(final io.confluent.encryption.common.crypto.cipher.Cipher cipher,
                                final CipherProperties properties) {
    super(cipher, properties);

    this.securityProvider = properties.getOrDefault(SECURITY_PROVIDER, null);
    this.cipherType = properties.getOrDefault("transformation", DEFAULT_TRANSFORMATION);
  }

  @Override
  public boolean canVerify() {
    // Reports whatever hasCipher returns; a key that cannot be parsed is found only on the first
    // verify or encrypt.
    return hasCipher();
  }

  @Override
  public boolean verify(final byte[] signature, final byte[] dataToVerify) {
    if (!canVerify()) {
      LOGGER.error("Cannot verify, public key is required.");
      throw new VerifyException("", "Cannot verify, public key is required.");
    }

    try {
      final Signature sign = Signature.getInstance("SHA256withRSA");
      // The parsed key is cached, but each call gets its own Signature object, so concurrent
      // verifies share no mutable state.
      sign.initVerify(getCryptoKey());
      sign.update(dataToVerify);

      // A signature that does not match returns false, and only lookup, key or malformed-signature
      // errors become a VerifyException.
      return sign.verify(signature);
    } catch (final NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
      LOGGER.error("Error creating signature.", e);
      throw new VerifyException(e);
    }
  }

  @Override
  public byte[] encrypt(final byte[] bufferToEncrypt) {
    try {
      final Cipher cipher = getEncryptionCipher();
      // Calls take turns on the single Cipher because it holds per-operation state; with PKCS#1
      // v1.5 padding and a 2048-bit key, at most 256 - 11 = 245 bytes fit in one call.
      synchronized (cipher) {
        return cipher.doFinal(bufferToEncrypt);
      }
    } catch (final Throwable e) {
      LOGGER.error("Error during encryption. ", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean decryptionUnsupported() {
    return true;
  }

  @Override
  public byte[] decrypt(final byte[] bufferToDecrypt) {
    throw new UnsupportedOperationException("Public key should not be used for decryption.");
  }

  protected PublicKey getCryptoKey() {
    // Checked again under the lock so the key is parsed at most once, even when several threads
    // verify at the same time.
    if (cryptoKey == null) {
      synchronized (this) {
        if (cryptoKey == null) {
          cryptoKey = generatePublicKey();
        }
      }
    }
    return cryptoKey;
  }

  /**
   * Decodes the cipher's bytes as an X.509 SubjectPublicKeyInfo with the default RSA KeyFactory,
   * and every call parses again.
   */
  protected PublicKey generatePublicKey() {
    try {
      final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      final EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(getCipher().getData());
      return keyFactory.generatePublic(encodedKeySpec);
    } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
      LOGGER.error("Error creating PublicKey. '{}'", getName(), e);
      throw new RuntimeException(e);
    }
  }

  private Cipher getEncryptionCipher() throws
      NoSuchPaddingException,
      NoSuchAlgorithmException,
      InvalidKeyException,
      NoSuchProviderException {
    if (encryptionCipher == null) {
      synchronized (this) {
        if (encryptionCipher == null) {
          final String provider = getProvider();
          final Cipher cipher = StringUtils.isEmpty(provider)
              ? Cipher.getInstance(getCipherType())
              : Cipher.getInstance(getCipherType(), provider);

          // Uses a fresh generatePublicKey result rather than getCryptoKey, so the encryption and
          // verification paths each parse the key once.
          cipher.init(Cipher.ENCRYPT_MODE, generatePublicKey());
          encryptionCipher = cipher;
        }
      }
    }
    return encryptionCipher;
  }

  protected String getProvider() {
    return securityProvider;
  }

  protected String getCipherType() {
    return cipherType;
  }
}
