/*
 * Splits work between two handlers built from the pair's children with the same properties:
 * encryption and verification go to the public handler, and decryption and signing go to the
 * private one. Each capability check reports unsupported or false when the needed half is absent.
 * The operation methods themselves do no such check, so callers test the matching capability
 * first.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

public class KeyPairCipherHandler extends AbstractCipherHandler {

  private final CipherHandler privateCipherHandler;
  private final CipherHandler publicCipherHandler;

  public KeyPairCipherHandler(final KeyPairCipher cipher, final CipherProperties properties) {
    super(cipher, properties);

    final Cipher privateCipher = cipher.getPrivateCipher();
    // The child handlers are created once here, so a later replacement of the cipher's halves does
    // not reach a handler that already exists.
    privateCipherHandler = privateCipher != null ? privateCipher.getHandler(properties) : null;

    final Cipher publicCipher = cipher.getPublicCipher();
    publicCipherHandler = publicCipher != null ? publicCipher.getHandler(properties) : null;
  }

  @Override
  public boolean encryptionUnsupported() {
    return  publicCipherHandler ==  null
        || publicCipherHandler.encryptionUnsupported();
  }

  @Override
  public byte[] encrypt(final byte[] bufferToEncrypt) {
    return publicCipherHandler.encrypt(bufferToEncrypt);
  }

  @Override
  public boolean decryptionUnsupported() {
    return  privateCipherHandler ==  null
        || privateCipherHandler.decryptionUnsupported();
  }

  @Override
  public byte[] decrypt(final byte[] bufferToDecrypt) {
    return privateCipherHandler.decrypt(bufferToDecrypt);
  }

  @Override
  public boolean canSign() {
    return privateCipherHandler != null && privateCipherHandler.canSign();
  }

  @Override
  public byte[] sign(final byte[] dataToSign) {
    return privateCipherHandler.sign(dataToSign);
  }

  @Override
  public boolean canVerify() {
    return publicCipherHandler != null && publicCipherHandler.canVerify();
  }

  @Override
  public boolean verify(final byte[] signature, final byte[] dataToVerify) {
    return publicCipherHandler.verify(signature, dataToVerify);
  }
}
