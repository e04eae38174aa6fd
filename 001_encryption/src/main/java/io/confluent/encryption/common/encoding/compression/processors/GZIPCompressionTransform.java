/*
 * Gzip-compresses a payload in memory and records the uncompressed length in the record headers;
 * null input returns null and touches no header.
 */
package io.confluent.encryption.common.encoding.compression.processors;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.compression.CompressionProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.kafka.common.header.Headers;

public class GZIPCompressionTransform implements CompressionProcessor {

  @Override
  public byte[] process(final String topic, final Headers headers, final byte[] data,
      final EncodingExecutionContext executionContext) {
    if (data == null) {
      return null;
    }
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Closing the stream at the end of try-with-resources writes the gzip trailer, so the buffer
    // is read only after the block ends.
    try (GZIPOutputStream gzip = new GZIPOutputStream(baos)) {
      gzip.write(data);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // The length header is written only after compression succeeded.
    addOriginalSizeToHeaders(data.length, headers, executionContext.isForKey());
    return baos.toByteArray();
  }

  @Override
  public void configure(Map<String, ?> map) {

  }
}
