/*
 * Decrypts a PEM-encoded, encrypted PKCS#8 private key once, in the constructor, using the
 * password from the properties. It then feeds that key to the inherited signing and decryption
 * paths by overriding generatePrivateKey. Problems with the key data or the password therefore
 * show up when the handler is constructed, not on first use.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.PrivateKey;
import java.security.Security;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

public class RSAEncryptedPrivateCipherHandler extends RSAPrivateCipherHandler {
  public static final String PASSWORD_KEY = "password";

  static {
    // Registers the BouncyCastle ("BC") provider used for key conversion
    Security.addProvider(new BouncyCastleProvider());
  }

  private final PrivateKey decryptedPrivateKey;

  public RSAEncryptedPrivateCipherHandler(final Cipher cipher,
                                          final CipherProperties properties) throws IOException,
      PKCSException,
      OperatorCreationException {
    super(cipher, properties);

    final String password = properties.get(PASSWORD_KEY);

    PEMParser pemParser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(cipher.getData())));
    // The PEM block must hold an encrypted PKCS#8 key; any other kind of object from the parser
    // fails this cast.
    PKCS8EncryptedPrivateKeyInfo encryptedInfo = (PKCS8EncryptedPrivateKeyInfo) pemParser.readObject();
    // "BC" refers to the provider that the static block registers.
    JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

    InputDecryptorProvider provider = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password.toCharArray());
    // The password-built decryptor unwraps the key info, and the converter then turns it into a
    // JCA PrivateKey.
    PrivateKeyInfo privateKeyInfo = encryptedInfo.decryptPrivateKeyInfo(provider);
    decryptedPrivateKey = converter.getPrivateKey(privateKeyInfo);
  }

  @Override
  protected PrivateKey generatePrivateKey() {
    return decryptedPrivateKey;
  }
}
