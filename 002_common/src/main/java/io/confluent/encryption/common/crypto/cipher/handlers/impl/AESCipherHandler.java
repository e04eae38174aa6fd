/*
 * Runs AES encryption and decryption with a cipher's key bytes. The transformation, IV and
 * security provider are fixed from the handler's properties at construction. Each encrypt or
 * decrypt call goes through doFinal, which builds a fresh javax.crypto.Cipher, rebuilds the key
 * from the cipher's current data and initializes it with or without the IV. Any failure is logged
 * and rethrown unchecked.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts and decrypts with an AES key. The initialization vector comes from the {@code iv}
 * property (base64) and is not embedded in the output. A new {@link Cipher} is used per call, so
 * the handler can be shared between threads.
 */
public class AESCipherHandler extends AbstractCipherHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(AESCipherHandler.class);

  public static final String CBC_TRANSFORMATION = "AES/CBC/PKCS5Padding";
  public static final String ECB_TRANSFORMATION = "AES/ECB/PKCS5Padding";

  private static final String SECURITY_PROVIDER = "security.provider";
  private static final String TRANSFORMATION = "transformation";
  private static final String IV = "iv";

  private final String securityProvider;
  private final String transformation;
  private final IvParameterSpec iv;

  public AESCipherHandler(final AESCipher cipher, final CipherProperties properties) {
    super(cipher, properties);

    final String ivText = getProperties().get(IV);
    // An absent or empty iv property leaves the IV null. Malformed base64 makes the decoder throw
    // IllegalArgumentException here, at construction.
    this.iv = StringUtils.isEmpty(ivText) ? null : new IvParameterSpec(Base64.getDecoder().decode(ivText));
    this.securityProvider = getProperties().getOrDefault(SECURITY_PROVIDER, null);
    // An explicit transformation property wins. Otherwise an IV picks CBC and no IV picks ECB:
    // with iv set and no transformation, the result is AES/CBC/PKCS5Padding.
    this.transformation = getProperties().getOrDefault(TRANSFORMATION,
        iv != null ? CBC_TRANSFORMATION : ECB_TRANSFORMATION);
  }

  @Override
  public byte[] encrypt(final byte[] bufferToEncrypt) {
    return doFinal(Cipher.ENCRYPT_MODE, bufferToEncrypt);
  }

  @Override
  public byte[] decrypt(final byte[] bufferToDecrypt) {
    return doFinal(Cipher.DECRYPT_MODE, bufferToDecrypt);
  }

  private byte[] doFinal(final int mode, final byte[] data) {
    try {
      // An empty or null provider name lets the JCA choose the provider.
      final Cipher cipher = StringUtils.isEmpty(securityProvider)
          ? Cipher.getInstance(transformation)
          : Cipher.getInstance(transformation, securityProvider);
      // The key is rebuilt from getData() on every call, so a later setData on the cipher takes
      // effect at the next call.
      final SecretKeySpec key = new SecretKeySpec(getCipher().getData(), "AES");
      if (iv == null) {
        cipher.init(mode, key);
      } else {
        cipher.init(mode, key, iv);
      }
      return cipher.doFinal(data);
    } catch (final GeneralSecurityException e) {
      // SLF4J logs the trailing exception argument as the stack trace, not as a placeholder value.
      LOGGER.error("Error during {} with key '{}'.",
          mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption", getName(), e);
      throw new RuntimeException(e);
    }
  }
}
