/*
 * Decrypts bytes or Base64 strings after asking the configured authorizer, and returns the input
 * unchanged when decoding is denied. The header flag and the configured cipher settings go to
 * PayloadConfiguration, which supplies the data and master configurations that are used. With a
 * valid master configuration, the data key is unwrapped first through a KeyUnwrapping instance
 * shared by all calls on this processor. A failed wrapped-key decryption is retried once with a
 * fresh unwrap. Remaining runtime failures either return the input as is, when the cipher
 * properties say to ignore errors, or are thrown as a SerializationException.
 */
package io.confluent.encryption.common.encoding.crypto.processor;

import io.confluent.encryption.common.authorizer.Authorizer;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.configuration.CipherConfiguration;
import io.confluent.encryption.common.encoding.configuration.EncryptionProperties;
import io.confluent.encryption.common.encoding.crypto.processor.internal.PayloadConfiguration;
import io.confluent.encryption.common.encoding.crypto.processor.wrapping.KeyUnwrapping;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;

import java.util.Base64;

import org.apache.kafka.common.errors.SerializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor for Decryption operation.
 */
public class DecryptionProcessor {

  private static final Logger log = LoggerFactory.getLogger(DecryptionProcessor.class);

  public static final String IGNORE_ERROR = "ignore.errors";

  private final EncryptionProperties encryptionProperties;
  /**
   * Holds the unwrapped-key state across calls, so every decryption on one processor instance
   * shares it.
   */
  private final KeyUnwrapping keyUnwrapping = new KeyUnwrapping();

  public DecryptionProcessor(EncryptionProperties properties) {
    this.encryptionProperties = properties;
  }

  public String decrypt(
      final String valueToDecrypt,
      EncodingExecutionContext executionContext,
      String fieldName) {

    if (!encryptionProperties
        .getAuthorizer(executionContext)
        .isAuthorized(executionContext, Authorizer.Operations.Decoding, fieldName)) {

      log.info("Decryption not authorized.");
      // Returns the input unchanged, still as Base64 text.
      return valueToDecrypt;
    }

    // The input must be valid Base64; a decoding failure here happens before the ignore-errors
    // handling in decryptNoAuthorizer can apply.
    final byte[] decrypted = decryptNoAuthorizer(
        Base64.getDecoder().decode(valueToDecrypt), executionContext);

    // Turns the decrypted bytes back into text with the context's string encoding, the same one
    // the string encrypt uses to produce bytes.
    return new String(decrypted, executionContext.getStringEncoding());
  }

  public byte[] decrypt(
      final byte[] bufferToDecrypt,
      EncodingExecutionContext executionContext,
      String fieldName) {

    if (!encryptionProperties
        .getAuthorizer(executionContext)
        .isAuthorized(executionContext, Authorizer.Operations.Decoding, fieldName)) {

      log.info("Decryption not authorized.");
      return bufferToDecrypt;
    }

    return decryptNoAuthorizer(bufferToDecrypt, executionContext);
  }

  private byte[] decryptNoAuthorizer(
      final byte[] bufferToDecrypt, EncodingExecutionContext executionContext) {

    // The callback receives the data and master configurations that are actually used, which may
    // differ from the configured ones when header storage is on.
    return PayloadConfiguration.executeWithCipher(
        encryptionProperties.isUseHeaderToStoreCipherInformation(), executionContext,
        encryptionProperties.getKeyCipherConfiguration(executionContext),
        encryptionProperties.getWrappingCipherConfiguration(executionContext),
        (dataCipherConfiguration, masterCipherConfiguration) -> {
          try {
            return doDecrypt(bufferToDecrypt, executionContext, dataCipherConfiguration,
                masterCipherConfiguration);
          } catch (RuntimeException e) {
            // Only RuntimeExceptions reach this point; with ignoring on, the caller gets the
            // still-encrypted bytes back.
            if (ignoreErrors(dataCipherConfiguration, executionContext)) {
              return bufferToDecrypt;
            }
            throw asSerializationException(e);
          }
        });
  }

  private byte[] doDecrypt(
      final byte[] bufferToDecrypt,
      EncodingExecutionContext executionContext,
      CipherConfiguration dataCipherConfiguration,
      CipherConfiguration masterCipherConfiguration) {
    try {
      // A missing or invalid master configuration means the data configuration decrypts directly,
      // with no unwrapping.
      if (masterCipherConfiguration == null || !masterCipherConfiguration.isValid()) {
        return executionContext.decrypt(bufferToDecrypt, dataCipherConfiguration);
      } else {
        return doDecryptWithWrappedKey(
            bufferToDecrypt, executionContext, dataCipherConfiguration, masterCipherConfiguration
        );
      }
    } catch (KeyNotFoundException e) {
      // Thrown again at once and never retried.
      throw e;
    } catch (Throwable e) {
      if (masterCipherConfiguration == null || !masterCipherConfiguration.isValid()) {
        log.error("Error during decryption.", e);
        throw e;
      } else {
        // Only the wrapped-key path retries, and only once; if the second attempt fails, that
        // error is logged and thrown.
        log.warn("Error during decryption. Trying again with new unwrapped key.");

        // Drop the unwrapped key so that the retry unwraps it again.
        keyUnwrapping.discardUnwrappedKey();

        try {
          return doDecryptWithWrappedKey(
              bufferToDecrypt, executionContext, dataCipherConfiguration, masterCipherConfiguration
          );
        } catch (Throwable retryError) {
          log.error("After retry - Error during decryption.", retryError);
          throw retryError;
        }
      }
    }
  }

  private byte[] doDecryptWithWrappedKey(
      final byte[] bufferToDecrypt,
      EncodingExecutionContext executionContext,
      CipherConfiguration dataCipherConfiguration,
      CipherConfiguration masterCipherConfiguration) {

    // Gets a Cipher from the shared KeyUnwrapping, using the master configuration to unwrap the
    // data key.
    Cipher cipher = keyUnwrapping.unwrap(
        dataCipherConfiguration, masterCipherConfiguration, executionContext
    );

     return executionContext.decrypt(bufferToDecrypt, cipher, dataCipherConfiguration);
  }

  private static boolean ignoreErrors(
      CipherConfiguration keyConfiguration, EncodingExecutionContext context
  ) {
    // Reads the ignore flag from the properties that the data cipher configuration resolves for
    // this context.
    return keyConfiguration.getCipherProperties(context).isIgnoreError();
  }

  private static SerializationException asSerializationException(Throwable e) {
    // Returns an existing SerializationException as is instead of wrapping it a second time.
    if (e instanceof SerializationException) {
      return (SerializationException) e;
    }
    return new SerializationException(e);
  }
}
