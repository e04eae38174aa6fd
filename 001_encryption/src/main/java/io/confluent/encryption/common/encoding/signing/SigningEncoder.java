/*
 * Computes a signature over each payload and stores it in the record headers, leaving the payload
 * bytes unchanged. configure fills in the Encryption instance, cipher name, provider name and
 * cipher properties from the map. It skips any that are already set and reads keys under the
 * prefix when one is given. processEncoding signs with the named cipher, or with the
 * single-argument sign when no cipher name is set. VerifyDecoder reads the same header back on the
 * consumer side.
 */
package io.confluent.encryption.common.encoding.signing;

import io.confluent.encryption.common.crypto.Encryption;
import io.confluent.encryption.common.crypto.EncryptionBuilder;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.payload.PayloadEncoderConfig;
import io.confluent.encryption.common.exceptions.SigningException;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.Configurable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigningEncoder extends AbstractEncoder<byte[], byte[]> implements Configurable {

  private static final Logger log = LoggerFactory.getLogger(SigningEncoder.class);

  private final String configurationPrefix;
  private Encryption encryption;
  private String signingCipherName;
  private CipherProperties cipherProperties;
  private String cipherProviderName;

  public SigningEncoder(String configurationPrefix) {
    this.configurationPrefix = configurationPrefix;
  }

  /**
   * These setters let a caller inject values before configure, which then keeps them instead of
   * reading the map.
   */
  public SigningEncoder setCipherProperties(CipherProperties cipherProperties) {
    this.cipherProperties = cipherProperties;
    return this;
  }

  public SigningEncoder setEncryption(Encryption encryption) {
    this.encryption = encryption;
    return this;
  }

  @Override
  public void configure(Map<String, ?> map) {
    // Built from the whole, unprefixed map only when no instance was injected.
    if (encryption == null) {
      encryption = EncryptionBuilder.newBuilder()
          .withProperties(map)
          .build();
    }

    boolean noPrefix = StringUtils.isEmpty(configurationPrefix);
    // Example: with prefix "value" the name comes from "value.signing.key", and with no prefix
    // from "signing.key". Values are cast directly to String, so a non-string entry throws
    // ClassCastException.
    if (StringUtils.isEmpty(signingCipherName)) {
      if (noPrefix) {
        signingCipherName = (String) map.get(PayloadEncoderConfig.SIGNING_KEY);
      } else {
        signingCipherName = (String) map.get(String.format(
            "%s.%s",
            configurationPrefix,
            PayloadEncoderConfig.SIGNING_KEY
        ));
      }
    }

    if (StringUtils.isEmpty(cipherProviderName)) {
      if (noPrefix) {
        cipherProviderName = (String) map.get("signing.provider.name");
      } else {
        cipherProviderName = (String) map.get(String.format(
            "%s.%s",
            configurationPrefix,
            "signing.provider.name"
        ));
      }
    }

    if (cipherProperties == null) {
      if (noPrefix) {
        // The raw string, possibly null, goes to CipherProperties, so the field is non-null after
        // configure even when nothing is configured.
        cipherProperties = new CipherProperties((String) map.get("signing.key.properties"));
      } else {
        cipherProperties = new CipherProperties((String) map.get(String.format(
            "%s.%s",
            configurationPrefix,
            "signing.key.properties"
        )));
      }
    }
  }

  @Override
  protected byte[] processEncoding(byte[] dataToEncode, EncodingExecutionContext executionContext) {
    byte[] signature = StringUtils.isEmpty(signingCipherName) ?
        encryption.sign(dataToEncode) :
        encryption.sign(
        cipherProviderName,
        signingCipherName,
        cipherProperties,
        dataToEncode);

    // A null or empty signature fails the record rather than letting it go out unsigned.
    if (signature == null || signature.length == 0) {
      log.warn("No signature returned.");
      throw new SigningException(signingCipherName, "No signature returned.");
    }
    // The signature is stored under the shared signature header name, scoped by isForKey, and
    // VerifyDecoder reads it back with the same flag.
    HeadersUtils.setIfMissing(
        executionContext.getHeaders(),
        SignatureKeys.SIGNATURE_KEY,
        executionContext.isForKey(),
        () -> signature);
    // The payload is returned as it came in; only the headers carry the result.
    return dataToEncode;
  }
}
