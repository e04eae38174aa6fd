/*
 * Restores ZSTD payloads using the content size recorded in the ZSTD frame itself, so unlike LZ4
 * it reads no header. Null input returns null.
 */
package io.confluent.encryption.common.encoding.compression.processors;

import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdException;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.compression.CompressionProcessor;

import java.util.Map;

import org.apache.kafka.common.header.Headers;

public class ZSTDDecompressionProcessor implements CompressionProcessor {

  @Override
  public byte[] process(final String topic, final Headers headers, byte[] data,
      final EncodingExecutionContext executionContext) {
    if (data == null) {
      return null;
    }
    long size = Zstd.decompressedSize(data);
    // A size above Integer.MAX_VALUE cannot fit in a Java array, so it is rejected before
    // allocation.
    if (size > Integer.MAX_VALUE) {
      throw new RuntimeException();
    }
    try {
      return Zstd.decompress(data, (int) Zstd.decompressedSize(data));
    } catch (ZstdException e) {
      // Malformed frames surface as an unchecked exception wrapping the ZstdException.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void configure(Map<String, ?> map) {

  }


}
