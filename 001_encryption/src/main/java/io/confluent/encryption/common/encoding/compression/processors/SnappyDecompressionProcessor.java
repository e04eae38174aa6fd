/*
 * Undoes Snappy compression of a record value and passes null through unchanged; the topic,
 * headers and context are ignored, and the processor takes no configuration.
 */
package io.confluent.encryption.common.encoding.compression.processors;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.compression.CompressionProcessor;

import java.io.IOException;
import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.xerial.snappy.Snappy;

public class SnappyDecompressionProcessor implements CompressionProcessor {

  @Override
  public byte[] process(final String topic, final Headers headers, final byte[] data,
      final EncodingExecutionContext executionContext) {
    if (data == null) {
      return null;
    }
    try {
      return Snappy.uncompress(data);
    } catch (IOException e) {
      // Input that is not valid Snappy data surfaces as an unchecked exception wrapping the
      // IOException.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void configure(Map<String, ?> map) {

  }

}
