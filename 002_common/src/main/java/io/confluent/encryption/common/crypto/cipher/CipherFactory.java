package io.confluent.encryption.common.crypto.cipher;

import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.handlers.impl.AESCipher;
import io.confluent.encryption.common.crypto.cipher.handlers.impl.KeyPairCipher;
import io.confluent.encryption.common.crypto.cipher.handlers.impl.RSAEncryptedPrivateCipher;
import io.confluent.encryption.common.crypto.cipher.handlers.impl.RSAPrivateCipher;
import io.confluent.encryption.common.crypto.cipher.handlers.impl.RSAPublicCipher;

import java.util.Base64;

/**
 * Decodes key text and builds ciphers by type.
 */
public class CipherFactory {

  /**
   * Decodes base64 or PEM key text: the BEGIN/END lines and all whitespace are dropped.
   *
   * @param data the key text
   * @return the key bytes, null for null text
   */
  public static byte[] decodeCipher(String data) {
    if (data == null) {
      return null;
    }
    return Base64.getDecoder().decode(
        data.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", ""));
  }

  /**
   * Builds a cipher of the given type from its key bytes, null for a {@code Hash}.
   */
  public static Cipher getCipher(String name, byte[] data, EncryptionCfgKeys.CIPHER_TYPES type) {
    switch (type) {
      case SymmetricKey:
        return new AESCipher(name, data);
      case PublicKey:
        return new RSAPublicCipher(name, data);
      case PrivateKey:
        return new RSAPrivateCipher(name, data);
      case EncryptedPrivateKey:
        return new RSAEncryptedPrivateCipher(name, data);
      case KeyPair:
        return new KeyPairCipher(name, data);
      default:
        return null;
    }
  }
}
