/*
 * Supplies cipher settings whose key properties carry a per-record initialization vector, shared
 * through a record header. configure reads the cipher name, provider name and base properties
 * once, then derives the IV size and header name from those properties. On each getKeyProperties
 * call the IV is taken from the header if it is present. Otherwise random bytes are drawn,
 * Base64-encoded, written to the header and used, so a later reader of the same headers finds the
 * same IV.
 */
package io.confluent.encryption.serializers;

import io.confluent.encryption.common.configuration.Alias;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.configuration.EncryptionPropertiesCfg;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

@Alias("InitializationVectorCipherConfigProvider")
public class InitializationVectorCipherConfigProvider implements RuntimeCipherConfigProvider {

  // properties used by this class
  private static final String IV_HEADER = "iv.header";
  private static final String IV_SIZE = "iv.size";

  // main configuration properties
  private String cipherName;
  private String providerName;
  private CipherProperties cipherProperties;

  // specific configuration properties
  private int ivSize;
  private String ivHeaderName;

  @Override
  public String getCipherName(final EncodingExecutionContext executionContext) {
    return cipherName;
  }

  @Override
  public CipherProperties getKeyProperties(final EncodingExecutionContext executionContext) {
    // Per-record iv entries go on this new object, built from the configured properties, and not
    // on cipherProperties itself.
    final CipherProperties properties = new CipherProperties(cipherProperties);
    final String existingIV = HeadersUtils.getString(
        executionContext.getHeaders(),
        ivHeaderName,
        executionContext.isForKey()
    );
    // A null or an empty header both count as missing, so a fresh IV is made. With the default
    // size of 16 bytes, the Base64 text is 24 characters.
    if (StringUtils.isEmpty(existingIV)) {
      final byte[] iv = generateIV(ivSize, executionContext);
      final String base64IV = Base64.getEncoder().encodeToString(iv);
      HeadersUtils.setStringIfMissing(
          executionContext.getHeaders(),
          ivHeaderName,
          executionContext.isForKey(),
          () -> base64IV);
      properties.put("iv", base64IV);
    } else {
      properties.put("iv", existingIV);
    }
    // Set in both branches, so whatever reads these properties knows the iv value is Base64 text.
    properties.put("iv.coding", "base64");
    return properties;
  }

  @Override
  public String getProviderName(final EncodingExecutionContext executionContext) {
    return providerName;
  }

  @Override
  public void configure(final Map<String, ?> map) {
    final EncryptionPropertiesCfg encryptionPropertiesCfg = new EncryptionPropertiesCfg(map);
    cipherName = encryptionPropertiesCfg.getKey();
    providerName = encryptionPropertiesCfg.getProviderName();
    cipherProperties = encryptionPropertiesCfg.getKeyProperties();
    // Must follow the cipherProperties assignment, since both helpers read it.
    ivSize = getIVSize();
    ivHeaderName = getIVHeaderName();
  }

  protected String getIVHeaderName() {
    return cipherProperties.getOrDefault(IV_HEADER, "iv");
  }

  protected int getIVSize() {
    // A non-numeric iv.size makes parseInt throw NumberFormatException during configure.
    return Integer.parseInt(cipherProperties.getOrDefault(IV_SIZE, "16"));
  }

  protected byte[] generateIV(final int ivSize, final EncodingExecutionContext executionContext) {
    byte[] iv = new byte[ivSize];
    Random random = new SecureRandom();
    random.nextBytes(iv);
    return iv;
  }
}
