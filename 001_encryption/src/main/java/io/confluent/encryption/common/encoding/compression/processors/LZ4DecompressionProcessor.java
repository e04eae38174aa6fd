/*
 * Restores LZ4 payloads using the uncompressed length that the compressor stored in the headers.
 * The fast decompressor needs that exact length to know where its output ends. configure must run
 * first to build the decompressor.
 */
package io.confluent.encryption.common.encoding.compression.processors;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.compression.CompressionProcessor;

import java.util.Map;

import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LZ4DecompressionProcessor implements CompressionProcessor {

  private static final Logger log = LoggerFactory.getLogger(LZ4DecompressionProcessor.class);

  private LZ4FastDecompressor decompressor;

  @Override
  public byte[] process(String topic, Headers headers, byte[] data,
      EncodingExecutionContext executionContext) {

    // Reads the key-side or value-side header, depending on whether the context is for the key.
    final int decompressedLength =
        getOriginalSizeFromHeaders(headers, executionContext.isForKey());
    if (decompressedLength == UNKNOWN_ORIGINAL_SIZE) {
      // Without the original length header the data is returned unchanged
      log.warn("Missing decompress length header. Data may not be compressed.");
      return data;
    }
    // For example, a header value of 1000 gives a 1000-byte array filled exactly. The count of
    // compressed bytes read, returned by decompress, is not used.
    byte[] restored = new byte[decompressedLength];
    decompressor.decompress(data, 0, restored, 0, decompressedLength);
    return restored;
  }

  @Override
  public void configure(Map<String, ?> map) {
    // Built once; the configuration map is not read.
    if (decompressor == null) {
      decompressor = LZ4Factory.fastestJavaInstance().fastDecompressor();
    }
  }

}
