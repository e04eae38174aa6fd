/*
 * Decrypts record bytes in a decoding chain and undoes the framing that EncryptEncoder adds when
 * schema validation is on. configure must run before the first decode, because it builds the
 * DecryptionProcessor that processDecoding uses. Encryption and Tokenization instances given
 * through the setters are kept, and any that are missing are built from the same config map. A
 * record is unframed only when its header flag is set and its first byte is the magic byte; any
 * other record is decrypted whole.
 */
package io.confluent.encryption.common.encoding.crypto;

import io.confluent.encryption.common.crypto.Encryption;
import io.confluent.encryption.common.crypto.EncryptionBuilder;
import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.configuration.EncryptionProperties;
import io.confluent.encryption.common.encoding.crypto.processor.DecryptionProcessor;
import io.confluent.encryption.common.tokenization.Tokenization;
import io.confluent.encryption.common.tokenization.TokenizationBuilder;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.Configurable;

/**
 * Decoder to decrypt the data before decoding. During a simple decryption perform, the metadata
 * used for the encryption are loaded from the JSON header information.
 */
public class DecryptDecoder extends AbstractDecoder<byte[], byte[]> implements Configurable {

  // Schema Validation
  private final boolean enabledSchemaValidation;

  private final String configurationPrefix;
  /**
   * Keeps the value from setEncryption when that runs before configure, and otherwise configure
   * builds it.
   */
  private Encryption encryption;
  private Tokenization tokenization;

  // State
  private DecryptionProcessor processor;

  public DecryptDecoder(boolean enabledSchemaValidation, String configurationPrefix) {
    this.enabledSchemaValidation = enabledSchemaValidation;
    this.configurationPrefix = configurationPrefix;
  }

  public DecryptDecoder setEncryption(Encryption encryption) {
    this.encryption = encryption;
    return this;
  }

  public DecryptDecoder setTokenization(Tokenization tokenization) {
    this.tokenization = tokenization;
    return this;
  }

  @Override
  protected byte[] processDecoding(byte[] data, EncodingExecutionContext executionContext) {

    if (enabledSchemaValidation) {

      // Reads the flag that EncryptEncoder sets, from the key or value headers depending on
      // isForKey.
      boolean wasEnabled = HeadersUtils.getBoolean(
          executionContext.getHeaders(),
          EncryptEncoder.HEADER_KEY,
          executionContext.isForKey()
      );

      if (wasEnabled) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        if (buffer.get() == EncryptEncoder.MAGIC_BYTE) {
          // Skips the four-byte id, which the encoder copied in clear ahead of the ciphertext.
          buffer.getInt();

          // Takes everything after the magic byte and id, so a 105-byte record gives 100 bytes to
          // decrypt. A flagged record starting with zero must hold at least five bytes.
          byte[] dataToDecrypt = new byte[data.length - 1 - 4];
          buffer.get(dataToDecrypt);

          return processor.decrypt(dataToDecrypt, executionContext, null);
        }
      }
    }

    // Handles unflagged records and flagged ones that do not start with the magic byte, decrypting
    // the whole array.
    return processor.decrypt(data, executionContext, null);
  }

  @Override
  public void configure(Map<String, ?> map) {

    // Configure the decryption processor.
    if (processor == null) {
      EncryptionProperties properties = (StringUtils.isNotEmpty(configurationPrefix))
          ? new EncryptionProperties(configurationPrefix, map)
          : new EncryptionProperties(map);

      this.processor = new DecryptionProcessor(properties);
    }

    // Leaves a preset instance alone; the tokenization below is built on this instance, so this
    // step must come first.
    if (this.encryption == null) {
      this.encryption = EncryptionBuilder.newBuilder()
          .withProperties(map)
          .build();
    }

    if (this.tokenization == null) {
      this.tokenization = TokenizationBuilder.newBuilder()
          .withEncryption(encryption)
          .withProperties(map)
          .build();
    }
  }
}
