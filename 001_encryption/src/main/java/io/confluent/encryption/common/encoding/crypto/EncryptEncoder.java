/*
 * Encrypts record bytes. When schema validation is on and the plain input starts with the magic
 * byte, it puts a copy of the five-byte prefix (magic byte plus int id) in clear ahead of the
 * ciphertext and marks the record in a header so that DecryptDecoder can strip it. configure must
 * run before encoding, because it creates the EncryptionProcessor.
 */
package io.confluent.encryption.common.encoding.crypto;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.configuration.EncryptionProperties;
import io.confluent.encryption.common.encoding.crypto.processor.EncryptionProcessor;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.Configurable;

/**
 * Encode functional block to perform simple encryption. A simple encryption is an encryption
 * where the metadata that has been used for the encryption is loaded from the JSON header.
 */
public class EncryptEncoder extends AbstractEncoder<byte[], byte[]> implements Configurable {

  /**
   * DecryptDecoder checks this same byte and header name.
   */
  public static final byte MAGIC_BYTE = 0;
  public static final String HEADER_KEY ="schema.validation";

  // Schema Validation
  private final boolean enabledSchemaValidation;

  private final String configurationPrefix;

  // State
  private EncryptionProcessor processor;

  public EncryptEncoder(String configurationPrefix, boolean enableSchemaValidation) {
    this.enabledSchemaValidation = enableSchemaValidation;
    this.configurationPrefix = configurationPrefix;
  }

  @Override
  protected byte[] processEncoding(byte[] dataToEncode, EncodingExecutionContext executionContext) {
    // Encrypts the whole input, prefix included, so decryption gives back the original bytes with
    // their prefix.
    byte[] encryptedData = processor.encrypt(dataToEncode, executionContext, null);

    if (enabledSchemaValidation) {
      ByteBuffer buffer = ByteBuffer.wrap(dataToEncode);

      if (buffer.get() == MAGIC_BYTE) {
        // Leaves an existing flag alone and otherwise writes true into the key or value headers,
        // chosen by isForKey.
        HeadersUtils.setBooleanIfMissing(
            executionContext.getHeaders(),
            HEADER_KEY,
            executionContext.isForKey(),
            () -> true
        );

        int id = buffer.getInt();
        // Adds five bytes, so a 64-byte ciphertext becomes a 69-byte array holding zero, then the
        // id, then the ciphertext.
        return ByteBuffer.allocate(encryptedData.length + 1 + 4)
                         .put(MAGIC_BYTE)
                         .putInt(id)
                         .put(encryptedData)
                         .array();
      }
    }

    // Unframed output is used when validation is off or the input does not start with the magic
    // byte.
    return encryptedData;
  }

  @Override
  public void configure(Map<String, ?> map) {
    // Configure the encryption processor
    if (processor == null) {
      EncryptionProperties encryptionProperties = (StringUtils.isNotEmpty(configurationPrefix))
          ? new EncryptionProperties(configurationPrefix, map)
          : new EncryptionProperties(map);

      this.processor = new EncryptionProcessor(encryptionProperties);
    }
  }
}
