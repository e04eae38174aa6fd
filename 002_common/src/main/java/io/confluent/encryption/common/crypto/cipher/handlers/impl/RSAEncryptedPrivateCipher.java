/*
 * Wraps a password-protected private key whose bytes RSAEncryptedPrivateCipherHandler parses and
 * decrypts. A password set on this cipher reaches the handler through the properties under
 * PASSWORD_KEY, but only when the caller has not put one there already, so an explicit property
 * takes precedence.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCSException;

public class RSAEncryptedPrivateCipher extends AbstractCipher {

  private String password;

  public String getPassword() {
    return password;
  }

  public void setPassword(final String password) {
    this.password = password;
  }

  public RSAEncryptedPrivateCipher(final String name,
                        final byte[] key) {
    super(name, EncryptionCfgKeys.CIPHER_TYPES.EncryptedPrivateKey, key);
  }

  public RSAEncryptedPrivateCipher(final String name,
                                   final byte[] key,
                                   final CipherVersion version) {
    super(name, EncryptionCfgKeys.CIPHER_TYPES.EncryptedPrivateKey, key, version);
  }

  @Override
  protected RSAEncryptedPrivateCipherHandler doGetHandler(final CipherProperties properties) {
    try {
      // This writes into the caller's properties object, so the password stays in it after the
      // handler is built.
      if (!StringUtils.isEmpty(password) && !properties.containsKey(RSAEncryptedPrivateCipherHandler.PASSWORD_KEY)) {
        properties.put(RSAEncryptedPrivateCipherHandler.PASSWORD_KEY, password);
      }
      return new RSAEncryptedPrivateCipherHandler(this, properties);
    } catch (final IOException | PKCSException | OperatorCreationException  e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Creates a copy of this cipher.
   *
   * @return the new Cipher which is a copy of this.
   */
  @Override
  public Cipher copy() {
    // The password carries over so the copy can still build a working handler.
    final RSAEncryptedPrivateCipher copy = new RSAEncryptedPrivateCipher(getName(), getData(), getVersion());
    copy.setPassword(password);
    return copy;
  }
}
