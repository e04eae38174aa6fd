/*
 * Encrypts bytes or strings after asking the configured authorizer, and returns the input
 * unchanged when encoding is denied. The data key configuration encrypts the value. A master
 * configuration, when present, wraps that key through a KeyWrapping instance kept for the
 * processor's lifetime. When header storage is enabled, the cipher details are written into the
 * record headers so DecryptionProcessor can read them back.
 */
package io.confluent.encryption.common.encoding.crypto.processor;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.confluent.encryption.common.authorizer.Authorizer;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.configuration.CipherConfiguration;
import io.confluent.encryption.common.encoding.configuration.EncryptionProperties;
import io.confluent.encryption.common.encoding.crypto.processor.internal.PayloadConfiguration;
import io.confluent.encryption.common.encoding.crypto.processor.wrapping.KeyWrapping;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor for Encryption operation.
 */
public class EncryptionProcessor {

  private static final Logger log = LoggerFactory.getLogger(EncryptionProcessor.class);

  private final EncryptionProperties properties;

  private final KeyWrapping keyWrapping = new KeyWrapping();

  public EncryptionProcessor(EncryptionProperties properties) {
    this.properties = properties;
  }

  public String encrypt(
      String valueToEncrypt, EncodingExecutionContext executionContext, String fieldName) {

    if (!properties
            .getAuthorizer(executionContext)
            .isAuthorized(executionContext, Authorizer.Operations.Encoding, fieldName)) {
      log.info("Encryption not authorized.");
      return valueToEncrypt;
    }

    // Turns the text into bytes with the context's string encoding and returns the ciphertext as
    // Base64, the form the string decrypt expects.
    final byte[] toEncrypt = valueToEncrypt.getBytes(executionContext.getStringEncoding());
    final byte[] encrypted = encryptNoAuthorizer(toEncrypt, executionContext);
    return Base64.getEncoder().encodeToString(encrypted);
  }

  public byte[] encrypt(
      final byte[] valueToEncrypt, EncodingExecutionContext executionContext, String fieldName) {

    if (!properties
            .getAuthorizer(executionContext)
            .isAuthorized(executionContext, Authorizer.Operations.Encoding, fieldName)) {
      log.info("Encryption not authorized.");
      return valueToEncrypt;
    }

    return encryptNoAuthorizer(valueToEncrypt, executionContext);
  }

  /**
   * Skips the authorizer check, so callers of this method bypass authorization.
   */
  protected byte[] encryptNoAuthorizer(
      final byte[] valueToEncrypt, EncodingExecutionContext executionContext) {
    CipherConfiguration dataCipherConfiguration = properties.getKeyCipherConfiguration(
        executionContext);

    // Encrypts before any wrapping, using the data configuration.
    byte[] encryptedValue = executionContext.encrypt(valueToEncrypt, dataCipherConfiguration);

    CipherConfiguration masterCipherConfiguration = properties.getWrappingCipherConfiguration(
        executionContext);

    // Skips wrapping only when no master configuration is returned.
    if (masterCipherConfiguration != null) {
      keyWrapping.wrapKey(dataCipherConfiguration, masterCipherConfiguration, executionContext);
    }

    // Writes the header after wrapping, so it is built from the same configuration objects that
    // wrapKey has just used.
    if (properties.isUseHeaderToStoreCipherInformation()) {
      try {
        new PayloadConfiguration(
            dataCipherConfiguration, masterCipherConfiguration, executionContext
        ).toHeader(executionContext.getHeaders(), executionContext.isForKey());
      } catch (JsonProcessingException e) {
        // Logs a header serialization failure only; the ciphertext is still returned.
        log.error("Error during serialization of the payload encryption information.", e);
      }
    }

    return encryptedValue;
  }
}
