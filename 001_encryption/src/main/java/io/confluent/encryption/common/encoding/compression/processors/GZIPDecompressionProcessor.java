/*
 * Inflates a gzip payload in memory until end of stream. It needs no length header, so topic and
 * headers are ignored. Null input returns null.
 */
package io.confluent.encryption.common.encoding.compression.processors;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.compression.CompressionProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.kafka.common.header.Headers;

public class GZIPDecompressionProcessor implements CompressionProcessor {

  @Override
  public byte[] process(final String topic, final Headers headers, final byte[] data,
      final EncodingExecutionContext executionContext) {
    if (data == null) {
      return null;
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int r;
    try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
      // Reads in 8 KB chunks while the output stream grows, so the original size need not be known
      // in advance.
      final byte[] buffer = new byte[8192];
      // read returns -1 at the end of the stream; a read of zero bytes keeps the loop going.
      while ((r = gzip.read(buffer)) >= 0) {
        baos.write(buffer, 0, r);
      }
    } catch (IOException e) {
      // Corrupt or non-gzip input surfaces as an unchecked exception wrapping the IOException.
      throw new RuntimeException(e);
    }
    return baos.toByteArray();
  }

  @Override
  public void configure(Map<String, ?> map) {

  }
}
