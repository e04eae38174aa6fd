/*
 * Checks on the consumer side that a payload matches the signature stored in its headers, and
 * passes the bytes through unchanged when it does. configure fills in the Encryption instance,
 * verify cipher name, provider name and cipher properties from the map. It keeps any already set
 * and reads keys under the prefix when one is given. processDecoding reads the signature header
 * for the key or value, verifies it, and throws VerifyException on a missing header or a mismatch.
 */
package io.confluent.encryption.common.encoding.signing;

import io.confluent.encryption.common.crypto.Encryption;
import io.confluent.encryption.common.crypto.EncryptionBuilder;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.payload.PayloadDecoderConfig;
import io.confluent.encryption.common.exceptions.VerifyException;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.Configurable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyDecoder extends AbstractDecoder<byte[], byte[]> implements Configurable {

  private static final Logger log = LoggerFactory.getLogger(VerifyDecoder.class);
  private final String configurationPrefix;
  private Encryption encryption;
  private String verifyCipherName;
  private CipherProperties cipherProperties;
  private String cipherProviderName;

  public VerifyDecoder(String configurationPrefix) {
    this.configurationPrefix = configurationPrefix;
  }

  /**
   * Lets a caller inject an Encryption before configure, which then keeps it instead of building
   * one from the map.
   */
  public VerifyDecoder setEncryption(Encryption encryption) {
    this.encryption = encryption;
    return this;
  }

  @Override
  public void configure(Map<String, ?> map) {

    if (encryption == null) {
      encryption = EncryptionBuilder.newBuilder().withProperties(map).build();
    }

    boolean noPrefix = StringUtils.isEmpty(configurationPrefix);
    // Example: prefix "value" reads "value.verify.key", and no prefix reads "verify.key". The same
    // rule applies to the provider name and properties below.
    if (StringUtils.isEmpty(verifyCipherName)) {
      if (noPrefix) {
        verifyCipherName = (String) map.get(PayloadDecoderConfig.VERIFY_KEY);
      } else {
        verifyCipherName = (String) map.get(String.format(
            "%s.%s",
            configurationPrefix,
            PayloadDecoderConfig.VERIFY_KEY
        ));
      }
    }

    if (StringUtils.isEmpty(cipherProviderName)) {
      if (noPrefix) {
        cipherProviderName = (String) map.get("verify.provider.name");
      } else {
        cipherProviderName = (String) map.get(String.format(
            "%s.%s",
            configurationPrefix,
            "verify.provider.name"
        ));
      }
    }

    if (cipherProperties == null) {
      if (noPrefix) {
        // CipherProperties is built even when the string is absent, so the field is non-null after
        // configure.
        cipherProperties = new CipherProperties((String) map.get("verify.key.properties"));
      } else {
        cipherProperties = new CipherProperties((String) map.get(String.format(
            "%s.%s",
            configurationPrefix,
            "verify.key.properties"
        )));
      }
    }
  }

  @Override
  protected byte[] processDecoding(byte[] data, EncodingExecutionContext executionContext) {
    byte[] signature = HeadersUtils.get(executionContext.getHeaders(), SignatureKeys.SIGNATURE_KEY,
        executionContext.isForKey());
    // A record without the header is rejected, so every record reaching this stage must have been
    // signed.
    if (signature == null) {
      log.error("Signature not found.");
      throw new VerifyException(verifyCipherName, "Signature not found.");
    }
    // This mirrors SigningEncoder's choice between the named-cipher and the two-argument form.
    // Configuring a name on only one side makes the two sides use different calls.
    boolean isVerified = StringUtils.isEmpty(verifyCipherName) ?
        encryption.verify(signature, data) :
        encryption.verify(
        cipherProviderName,
        verifyCipherName,
        cipherProperties,
        signature,
        data);
    if (!isVerified) {
      log.error("Signature doesn't match.");
      throw new VerifyException(verifyCipherName, "Signature doesn't match.");
    }
    // The data is returned unchanged, because verification only decides whether it may pass.
    return data;
  }
}
