package io.confluent.encryption.common.crypto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.encryption.common.configuration.ConfigurationUtils;
import io.confluent.encryption.common.configuration.EncryptionProperties;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.crypto.cipher.handlers.impl.RSAEncryptedPrivateCipher;
import io.confluent.encryption.common.crypto.cipher.impl.XorCipherProvider;
import io.confluent.encryption.common.exceptions.CipherProviderNotFoundException;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;
import io.confluent.encryption.common.exceptions.UnsupportedKeyException;
import io.confluent.encryption.common.exceptions.VerifyException;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EncryptionTest {

  private static final KeyPair RSA = rsaKeyPair();
  private static final List<String> PAYLOADS = List.of("first payload", "a second, longer payload: ünïcödé");

  @AfterEach
  void resetSharedProviders() {
    ConfigurationUtils.resetSharedInstances();
  }

  @ParameterizedTest
  @ValueSource(strings = {"false", "true"})
  void aesGeneratedKeyRoundTrips(String dynamicIV) {
    Encryption encryption = encryption("encryption.provider.name", "gen",
        "gen.provider.class", "AESGeneratorCipherProvider", "gen.provider.dynamic.iv", dynamicIV);
    Cipher cipher = encryption.getCipher(null, "data");

    assertSame(cipher, encryption.getCipher("gen", "data"));
    assertEquals(Boolean.parseBoolean(dynamicIV), cipher.getDefaultCipherProperties() != null);
    roundTrip(encryption, handler(encryption, "gen", "data"), handler(encryption, "gen", "data"));
  }

  @Test
  void localSymmetricKeyRoundTripsUnderTheRequestedName() {
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    Encryption encryption = encryption("local.provider.class", "LocalCipherProvider",
        "local.provider.keys", "SymmetricDataKey", "local.provider.SymmetricDataKey.key", base64(key));
    Cipher cipher = encryption.getCipher("local", "symmetricDataKey");

    assertEquals("symmetricDataKey", cipher.getName());
    assertSame(cipher, encryption.getCipher("local", "symmetricDataKey"));
    assertArrayEquals(key, cipher.getData());
    CipherHandler handler = cipher.getHandler(new CipherProperties("iv=" + base64(new byte[16])));
    roundTrip(encryption, handler, handler);
  }

  @Test
  void rsaKeysAndKeyPairEncryptDecryptSignAndVerify() {
    Encryption encryption = encryption("rsa.provider.class", "LocalCipherProvider",
        "rsa.provider.keys", "pub,priv,pair",
        "rsa.provider.pub.key", base64(RSA.getPublic().getEncoded()), "rsa.provider.pub.key.type", "PublicKey",
        "rsa.provider.priv.key", pem(RSA.getPrivate().getEncoded()), "rsa.provider.priv.key.type", "PrivateKey",
        "rsa.provider.pair.key", base64(RSA.getPublic().getEncoded()),
        "rsa.provider.pair.key.private", base64(RSA.getPrivate().getEncoded()), "rsa.provider.pair.key.type", "keypair");

    roundTrip(encryption, handler(encryption, "rsa", "pub"), handler(encryption, "rsa", "priv"));
    roundTrip(encryption, handler(encryption, "rsa", "pair"), handler(encryption, "rsa", "pair"));
    signThenVerify(encryption, "priv", "pub", null);
    signThenVerify(encryption, "pair", "pair", null);
    assertThrows(UnsupportedKeyException.class, () -> encryption.encrypt(handler(encryption, "rsa", "priv"), new byte[1]));
    assertThrows(VerifyException.class, () -> encryption.verify("rsa", "priv", null, new byte[1], new byte[1]));
  }

  @Test
  void encryptedPrivateKeyWorksWithItsPassword() throws Exception {
    StringWriter pem = new StringWriter();
    try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
      writer.writeObject(new JcaPKCS8Generator(RSA.getPrivate(),
          new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider())
              .setPassword("s3cret".toCharArray()).build()));
    }
    Encryption encryption = encryption("rsa.provider.class", "LocalCipherProvider", "rsa.provider.keys", "pub,enc",
        "rsa.provider.pub.key", base64(RSA.getPublic().getEncoded()), "rsa.provider.pub.key.type", "PublicKey",
        "rsa.provider.enc.key", pem.toString(), "rsa.provider.enc.key.type", "EncryptedPrivateKey");
    CipherProperties password = new CipherProperties("password=s3cret");

    roundTrip(encryption, handler(encryption, "rsa", "pub"), encryption.getCipher("rsa", "enc").getHandler(password));
    signThenVerify(encryption, "enc", "pub", password);

    RSAEncryptedPrivateCipher withPassword = (RSAEncryptedPrivateCipher) encryption.getCipher("rsa", "enc");
    withPassword.setPassword("s3cret");
    withPassword.setVersion(new CipherVersion(2));
    Cipher copy = withPassword.copy();
    assertEquals(new CipherVersion(2), copy.getVersion());
    roundTrip(encryption, handler(encryption, "rsa", "pub"), copy.getHandler(new CipherProperties()));
  }

  @Test
  void xorSignsAndVerifiesWithTheDefaultKey() {
    Encryption encryption = encryption("encryption.provider.name", "xor",
        "xor.provider.class", XorCipherProvider.class.getName(), "xor.provider.default.key", "90");
    byte[] data = PAYLOADS.get(0).getBytes(UTF_8);
    byte[] signature = encryption.sign(data);

    assertTrue(encryption.verify(signature, data));
    assertFalse(encryption.verify(signature, PAYLOADS.get(1).getBytes(UTF_8)));
  }

  @Test
  void cachedProvidersKeepKeysUntilExpiryAndSharedOnesAreOnePerAlias() throws InterruptedException {
    String[] properties = {"cached.provider.class", "CacheCipherProvider", "cached.provider.name", "gen",
        "cached.provider.expiry", "1", "shared.provider.class", "SharedCachedCipherProvider",
        "shared.provider.name", "gen", "gen.provider.class", "AESGeneratorCipherProvider", "gen.provider.cache", "false"};
    Encryption encryption = encryption(properties);
    Encryption other = encryption(properties);
    String id = encryption.getCipher("cached", "k").getID();

    assertEquals(id, encryption.getCipher("cached", "k").getID());
    assertNotEquals(id, encryption.getCipher("cached", "k2").getID());
    assertNotEquals(id, other.getCipher("cached", "k").getID());
    assertEquals(encryption.getCipher("shared", "k").getID(), other.getCipher("shared", "k").getID());
    Thread.sleep(1100);
    assertNotEquals(id, encryption.getCipher("cached", "k").getID());
  }

  @Test
  void unknownKeysAndProvidersAreReported() {
    Encryption encryption = encryption("local.provider.class", "LocalCipherProvider");

    assertThrows(KeyNotFoundException.class, () -> encryption.getCipher("local", "nope"));
    assertThrows(CipherProviderNotFoundException.class, () -> encryption.getCipher("missing", "k"));
    assertThrows(CipherProviderNotFoundException.class, () -> encryption.sign(new byte[1]));
  }

  private static void roundTrip(Encryption encryption, CipherHandler encrypting, CipherHandler decrypting) {
    for (String payload : PAYLOADS) {
      byte[] encrypted = encryption.encrypt(encrypting, payload.getBytes(UTF_8));
      assertFalse(Arrays.equals(payload.getBytes(UTF_8), encrypted));
      assertEquals(payload, encryption.decrypt(decrypting, base64(encrypted)));
    }
  }

  private static void signThenVerify(Encryption encryption, String signer, String verifier, CipherProperties properties) {
    byte[] data = PAYLOADS.get(0).getBytes(UTF_8);
    byte[] signature = encryption.sign("rsa", signer, properties, data);

    assertTrue(encryption.verify("rsa", verifier, properties, signature, data));
    assertFalse(encryption.verify("rsa", verifier, properties, signature, PAYLOADS.get(1).getBytes(UTF_8)));
  }

  private static CipherHandler handler(Encryption encryption, String provider, String name) {
    return encryption.getCipher(provider, name).getHandler(new CipherProperties());
  }

  private static Encryption encryption(String... keyValues) {
    Map<String, Object> properties = new HashMap<>();
    for (int idx = 0; idx < keyValues.length; idx += 2) {
      properties.put(keyValues[idx], keyValues[idx + 1]);
    }
    return EncryptionBuilder.newBuilder().withProperties(properties).build();
  }

  private static String base64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  private static String pem(byte[] der) {
    return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END PRIVATE KEY-----\n";
  }

  private static KeyPair rsaKeyPair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  void nonStringPropertiesAreRead() {
    EncryptionProperties properties = new EncryptionProperties(Map.of("size", 5, "enabled", true));

    assertEquals(5, properties.getInteger("size", 1));
    assertTrue(properties.getBoolean("enabled", false));
  }
}
