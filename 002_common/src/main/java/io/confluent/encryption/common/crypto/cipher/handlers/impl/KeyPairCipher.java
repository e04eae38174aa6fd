/*
 * Holds an RSA public/private pair as two child ciphers and turns them into one byte array and
 * back. setData reads either a framed pair, which starts with an int zero, or, for any other first
 * int, takes the whole array as a bare public key. getData writes the framed form and caches it in
 * buffer, and the setters reset that cache so a changed pair is framed again. Handlers built by
 * doGetHandler send public-key work to publicCipher and private-key work to privateCipher.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherFactory;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyPairCipher extends AbstractCipher {

  private static final Logger LOGGER = LoggerFactory.getLogger(KeyPairCipher.class);

  private Cipher privateCipher;
  private Cipher publicCipher;

  /**
   * Cached result of getData, where null means the framed bytes must be rebuilt; setData stores a
   * framed input array here as it is.
   */
  private byte[] buffer;

  public Cipher getPrivateCipher() {
    return privateCipher;
  }

  /**
   * Replaces the private half from its encoded string form and drops the cached framing, so the
   * next getData includes the new key.
   */
  public void setPrivateCipher(final String data) {
    this.privateCipher = new RSAPrivateCipher(getName(), CipherFactory.decodeCipher(data));
    buffer = null;
  }

  public Cipher getPublicCipher() {
    return publicCipher;
  }

  public void setPublicCipher(final String data) {
    this.publicCipher = new RSAPublicCipher(getName(), CipherFactory.decodeCipher(data));
    buffer = null;
  }

  @Override
  public byte[] getData() {
    // With no private half the result is the public key bytes alone, unframed; setData reads them
    // back through its non-zero first-int branch when the key's first four bytes do not form the
    // int zero.
    if (privateCipher == null) {
      return publicCipher.getData();
    }

    if (buffer != null) {
      return buffer;
    }

    final byte[] publicKey = publicCipher != null ? publicCipher.getData() : new byte[0];
    final byte[] privateKey = privateCipher != null ? privateCipher.getData() : new byte[0];

    final int publicKeySize = publicKey.length;
    final int privateKeySize = privateKey.length;
    // The layout is an int zero marker, an int public length, the public bytes, an int private
    // length and the private bytes; for a 294-byte public key and a 1218-byte private key the
    // allocation is 4 + 294 + 32 + 1218 = 1548 bytes, and bytes past the written fields stay zero.
    final ByteBuffer byteBuffer = ByteBuffer.allocate(4 + publicKeySize + 32 + privateKeySize);
    byteBuffer.putInt(0);
    byteBuffer.putInt(publicKeySize);
    byteBuffer.put(publicKey);
    byteBuffer.putInt(privateKeySize);
    byteBuffer.put(privateKey);

    buffer = byteBuffer.array();

    return buffer;
  }

  @Override
  public void setData(final byte[] key) {
    final ByteBuffer byteBuffer = ByteBuffer.wrap(key);

    // The first int separates the two formats: zero starts a framed pair, and any other value
    // means the array is a raw public key, in which case the private half is left untouched.
    final int magic = byteBuffer.getInt();
    if (magic != 0) {
      buffer = null;
      publicCipher = new RSAPublicCipher(getName(),  byteBuffer.array(), getVersion());
      return;
    }

    // The framed input becomes the cache, so a later getData returns this same array instance.
    buffer = key;

    final int publicKeySize = byteBuffer.getInt();
    final byte[] publicKey = new byte[publicKeySize];
    byteBuffer.get(publicKey);

    final int privateKeySize = byteBuffer.getInt();
    final byte[] privateKey = new byte[privateKeySize];
    byteBuffer.get(privateKey);

    // Both children take this cipher's version, while the three-argument constructor builds its
    // children with the version-less child constructors.
    this.privateCipher = new RSAPrivateCipher(getName(),  privateKey, getVersion());
    this.publicCipher = new RSAPublicCipher(getName(),  publicKey, getVersion());
  }

  /**
   * Builds from raw encoded keys, such as the public and private encodings produced in
   * generateKey; no cache is set, so the first getData builds the framing.
   */
  public KeyPairCipher(final String name, final byte[] publicKey, final byte[] privateKey) {
    super(name, EncryptionCfgKeys.CIPHER_TYPES.KeyPair, null);

    this.privateCipher = new RSAPrivateCipher(name, privateKey);
    this.publicCipher = new RSAPublicCipher(name, publicKey);
  }

  public KeyPairCipher(final String name, final byte[] keyPair) {
    super(name, EncryptionCfgKeys.CIPHER_TYPES.KeyPair, null);

    setData(keyPair);
  }

  public KeyPairCipher(final String name, final byte[] keyPair, final CipherVersion version) {
    super(name, EncryptionCfgKeys.CIPHER_TYPES.KeyPair, null, version);

    setData(keyPair);
  }

  /**
   * Makes a new RSA pair of the given bit size, using the named security provider when one is
   * given and SHA1PRNG when no random algorithm is named; lookup failures are logged and rethrown
   * unchecked.
   */
  public static Cipher generateKey(final String name,
                                   final int size,
                                   final String securityProviderName,
                                   final String randomAlgorithm) {
    try {
      final KeyPairGenerator keyGenerator = StringUtils.isEmpty(securityProviderName)
          ? KeyPairGenerator.getInstance("RSA")
          : KeyPairGenerator.getInstance("RSA", securityProviderName);
      if (StringUtils.isEmpty(randomAlgorithm)) {
        keyGenerator.initialize(size, SecureRandom.getInstance("SHA1PRNG"));
      } else {
        keyGenerator.initialize(size, SecureRandom.getInstance(randomAlgorithm));
      }
      final KeyPair keyPair = keyGenerator.generateKeyPair();

      return new KeyPairCipher(name, keyPair.getPublic().getEncoded(), keyPair.getPrivate().getEncoded());
    } catch (final NoSuchAlgorithmException | NoSuchProviderException e) {
      LOGGER.error("Error generating RSA Private Key '{}'.", name, e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Each child is copied through its own copy(), while the cached framing array is shared with the
   * source rather than cloned.
   */
  protected KeyPairCipher(final KeyPairCipher sourceCipher) {
    super(sourceCipher.getName(), EncryptionCfgKeys.CIPHER_TYPES.KeyPair, null, sourceCipher.getVersion());

    this.privateCipher = sourceCipher.getPrivateCipher() != null ? sourceCipher.getPrivateCipher().copy() : null;
    this.publicCipher = sourceCipher.getPublicCipher() != null ? sourceCipher.getPublicCipher().copy() : null;
    this.buffer = sourceCipher.buffer;
  }

  @Override
  protected CipherHandler doGetHandler(final CipherProperties properties) {
    return new KeyPairCipherHandler(this, properties);
  }

  @Override
  public Cipher copy() {
    return new KeyPairCipher(this);
  }
}
