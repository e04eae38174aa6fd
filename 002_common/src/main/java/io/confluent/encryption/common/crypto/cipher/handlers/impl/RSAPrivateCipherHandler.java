/*
 * Uses an RSA private key to decrypt and to sign with SHA256withRSA, and refuses to encrypt. The
 * key is parsed from PKCS#8 bytes on demand through generatePrivateKey, which subclasses can
 * override to supply the key another way. The decryption Cipher and the signing key are each built
 * lazily with double-checked locking on volatile fields, so one instance can serve many threads,
 * and doFinal calls are serialized on the shared Cipher.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.exceptions.SigningException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RSAPrivateCipherHandler extends AbstractCipherHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(RSAPrivateCipherHandler.class);

  /**
   * Used when the properties hold no "transformation" value.
   */
  public static final String DEFAULT_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

  /**
   * Property key naming a JCA provider for the decryption Cipher; when it is absent or empty,
   * Cipher.getInstance chooses the provider.
   */
  private static final String SECURITY_PROVIDER = "security.provider";

  private volatile Cipher decryptionCipher;
  private final String cipherType;
  private volatile PrivateKey signingKey;

  private final String securityProvider;

  public RSAPrivateCipherHandler(final io.confluent.encryption.common.crypto.cipher.Cipher cipher,
                                 final CipherProperties properties) {
    super(cipher, properties);

    this.securityProvider = properties.getOrDefault(SECURITY_PROVIDER, null);
    this.cipherType = properties.getOrDefault("transformation", RSAPrivateCipherHandler.DEFAULT_TRANSFORMATION);
  }

  @Override
  public boolean encryptionUnsupported() {
    return true;
  }

  @Override
  public boolean canSign() {
    // Signing counts as possible whenever hasCipher holds, and a key that cannot be parsed fails
    // only on first use, in getSigningKey.
    return hasCipher();
  }

  @Override
  public byte[] sign(final byte[] dataToSign) {
    if (!canSign()) {
      LOGGER.error("Cannot sign, private key is required.");
      throw new SigningException(getName(), "Cannot sign, private key is required.");
    }

    try {
      // A new Signature is created for each call, so only the parsed key is shared between
      // concurrent signers.
      final Signature sign = Signature.getInstance("SHA256withRSA");
      sign.initSign(getSigningKey());
      sign.update(dataToSign);

      return sign.sign();
    } catch (final NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
      LOGGER.error("Error creating signature.", e);
      throw new SigningException(e);
    }
  }

  @Override
  public byte[] encrypt(final byte[] bufferToEncrypt) {
    throw new UnsupportedOperationException("Private key should not be used for encryption.");
  }

  @Override
  public byte[] decrypt(final byte[] bufferToDecrypt) {
    try {
      final Cipher cipher = getDecryptionCipher();
      // A javax Cipher holds per-operation state, so concurrent decrypts take turns on the one
      // instance; doFinal also resets it for the next call.
      synchronized (cipher) {
        return cipher.doFinal(bufferToDecrypt);
      }
    } catch (final Throwable e) {
      LOGGER.error("Error during decryption. ", e);
      throw new RuntimeException(e);
    }
  }

  protected PrivateKey getSigningKey() {
    // Checked once without the lock and again inside it, so concurrent first callers parse the key
    // only once, and the volatile field makes the stored key visible to other threads.
    if (signingKey == null) {
      synchronized (this) {
        if (signingKey == null) {
          signingKey = generatePrivateKey();
        }
      }
    }
    return signingKey;
  }

  /**
   * Parses the cipher's bytes as PKCS#8 with the default RSA KeyFactory, and each call parses
   * again, so callers go through getSigningKey or the cached decryption Cipher.
   */
  protected PrivateKey generatePrivateKey() {
    try {
      final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      final EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(getCipher().getData());
      return keyFactory.generatePrivate(encodedKeySpec);
    } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
      LOGGER.error("Error creating PrivateKey '{}'.", getName(), e);
      throw new RuntimeException(e);
    }
  }

  private Cipher getDecryptionCipher() throws
      NoSuchPaddingException,
      NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException {
    if (decryptionCipher == null) {
      synchronized (this) {
        if (decryptionCipher == null) {
          final String provider = getProvider();
          final Cipher cipher = StringUtils.isEmpty(provider)
              ? Cipher.getInstance(getCipherType())
              : Cipher.getInstance(getCipherType(), provider);

          // The Cipher is initialized from a fresh generatePrivateKey call rather than the cached
          // signing key, so the signing and decryption paths each parse the key once.
          cipher.init(Cipher.DECRYPT_MODE, generatePrivateKey());
          decryptionCipher = cipher;
        }
      }
    }
    return decryptionCipher;
  }

  protected String getProvider() {
    return securityProvider;
  }

  protected String getCipherType() {
    return cipherType;
  }
}
