/*
 * Undoes Base64 on byte payloads only when the prefixed payload configuration has a non-empty
 * decryption key. Otherwise the bytes pass through unchanged. configure must run before decoding,
 * because it sets the flag that processDecoding reads.
 */
package io.confluent.encryption.common.encoding.base64;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.payload.PayloadDecoderConfig;

import java.util.Base64;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Base64Decoder extends AbstractDecoder<byte[], byte[]> {

  private static final Logger log = LoggerFactory.getLogger(Base64Decoder.class);

  private final String configurationPrefix;
  /**
   * Set by configure and false until then, so an unconfigured decoder returns its input as it is.
   */
  private boolean shouldDecode;

  public Base64Decoder(final String prefix) {
    configurationPrefix = prefix;
  }

  @Override
  protected byte[] processDecoding(final byte[] dataToDecode,
      final EncodingExecutionContext executionContext) {
    try {
      return shouldDecode ? Base64.getDecoder().decode(dataToDecode) : dataToDecode;
    } catch (IllegalArgumentException ex) {
      log.debug("Decoding failed, trying with decoding.");
      return dataToDecode;
    }
  }


  @Override
  public void configure(Map<String, ?> map) {
    final PayloadDecoderConfig  config = new PayloadDecoderConfig(map, configurationPrefix);
    shouldDecode = StringUtils.isNotEmpty(config.getDecryptionKey());
  }

}
