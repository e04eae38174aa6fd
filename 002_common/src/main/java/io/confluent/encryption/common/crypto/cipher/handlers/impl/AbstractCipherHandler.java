/*
 * Binds a handler to its cipher and its properties. It gives defaults for all operations: the sign
 * and verify flags report false, and encrypt, decrypt, sign and verify throw
 * UnsupportedOperationException naming the cipher.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

/**
 * Base of the handlers: every operation is unsupported until a subclass provides it.
 */
public abstract class AbstractCipherHandler implements CipherHandler {

  private final Cipher cipher;
  private final CipherProperties properties;

  protected AbstractCipherHandler(final Cipher cipher, final CipherProperties properties) {
    this.cipher = cipher;
    // Null properties become an empty CipherProperties, so subclasses can call
    // getProperties().get(...) without a null check.
    this.properties = properties != null ? properties : new CipherProperties();
  }

  protected AbstractCipherHandler(final Cipher cipher) {
    // This form reads the cipher's default properties, so it needs a non-null cipher.
    this(cipher, cipher.getDefaultCipherProperties());
  }

  @Override
  public Cipher getCipher() {
    return cipher;
  }

  @Override
  public CipherProperties getProperties() {
    return properties;
  }

  protected boolean hasCipher() {
    // True only when a cipher is bound and it holds key bytes.
    return cipher != null && cipher.getData() != null;
  }

  protected String getName() {
    // Dereferences the cipher, so the unsupported-operation messages need a bound cipher.
    return cipher.getName();
  }

  @Override
  public boolean encryptionUnsupported() {
    return false;
  }

  @Override
  public byte[] encrypt(final byte[] data) {
    throw new UnsupportedOperationException("Encryption not supported by '" + getName() + "'.");
  }

  @Override
  public boolean decryptionUnsupported() {
    return false;
  }

  @Override
  public byte[] decrypt(final byte[] data) {
    throw new UnsupportedOperationException("Decryption not supported by '" + getName() + "'.");
  }

  @Override
  public boolean canSign() {
    return false;
  }

  @Override
  public byte[] sign(final byte[] data) {
    throw new UnsupportedOperationException("Signing not supported by '" + getName() + "'.");
  }

  @Override
  public boolean canVerify() {
    return false;
  }

  @Override
  public boolean verify(final byte[] signature, final byte[] data) {
    throw new UnsupportedOperationException("Verifying not supported by '" + getName() + "'.");
  }
}
