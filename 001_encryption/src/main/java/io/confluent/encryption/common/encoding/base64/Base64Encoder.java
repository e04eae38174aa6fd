/*
 * Base64-encodes byte payloads only when the prefixed payload configuration holds a non-empty
 * encryption key, and passes them through otherwise; configure makes that choice and must run
 * before encoding.
 */
package io.confluent.encryption.common.encoding.base64;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.payload.PayloadEncoderConfig;

import java.util.Base64;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Base64Encoder extends AbstractEncoder<byte[], byte[]> {

  private final String configurationPrefix;
  private boolean shouldEncode;

  public Base64Encoder(final String prefix) {
    configurationPrefix = prefix;
  }

  @Override
  protected byte[] processEncoding(final byte[] dataToEncode,
      final EncodingExecutionContext executionContext) {
    // For example, the three bytes of "abc" become the four bytes "YWJj". Without a key the same
    // array is returned.
    return shouldEncode ? Base64.getEncoder().encode(dataToEncode) : dataToEncode;
  }

  @Override
  public void configure(Map<String, ?> map) {
    final PayloadEncoderConfig config = new PayloadEncoderConfig(map, configurationPrefix);
    shouldEncode = StringUtils.isNotEmpty(config.getEncryptionKey());
  }
}
