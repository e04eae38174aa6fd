/*
 * Compresses payloads with LZ4 and stores the uncompressed length in the headers held by the
 * execution context; LZ4DecompressionProcessor needs that length to size its output.
 * setConfigurationPrefix must come before configure. configure reads compression.ratio under that
 * prefix and picks the fast or high compressor once.
 */
package io.confluent.encryption.common.encoding.compression.processors;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.compression.CompressionProcessor;

import java.util.Arrays;
import java.util.Map;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

import org.apache.kafka.common.header.Headers;

public class LZ4CompressionProcessor implements CompressionProcessor {

  /**
   * -1 means both "not yet configured" and "use the fast compressor".
   */
  private int compressionLevel = -1;
  private String configurationPrefix;

  private LZ4Compressor compressor;

  @Override
  public LZ4CompressionProcessor setConfigurationPrefix(final String configurationPrefix) {
    this.configurationPrefix = configurationPrefix;
    return this;
  }

  @Override
  public byte[] process(String topic, Headers headers, byte[] data,
      EncodingExecutionContext executionContext) {
    if (data == null) {
      return null;
    }

    // Compress into a buffer of the worst-case size; the original length goes into the headers
    final int decompressedLength = data.length;
    final int maxCompressedLength = compressor.maxCompressedLength(decompressedLength);
    final byte[] compressed = new byte[maxCompressedLength];
    final int compressedLength = compressor.compress(data, 0, decompressedLength,
        compressed, 0, maxCompressedLength);

    // Uses the execution context's headers, not the headers argument.
    addOriginalSizeToHeaders(decompressedLength, executionContext.getHeaders(),
        executionContext.isForKey());

    // The result is one byte longer than the compressed data and ends in a zero byte. The
    // decompressor stops once it has produced the stored length.
    return Arrays.copyOf(compressed, compressedLength + 1);
  }

  @Override
  public void configure(Map<String, ?> map) {
    // Runs only once; a compressor built earlier is kept on later calls.
    if (compressor == null) {
      if (compressionLevel == -1) {
        final LZ4CompressionCfg lz4CompressionCfg =
            new LZ4CompressionCfg(map, configurationPrefix);
        // For example, compression.ratio 20 gives the high compressor at level 17, 9 gives level
        // 9, and the default -1 gives the fast compressor.
        compressionLevel = lz4CompressionCfg.getInt(LZ4CompressionCfg.COMPRESSION_LEVEL);
      }
      // A negative level selects the fast compressor; otherwise the level is capped at 17
      compressor = compressionLevel > -1
          ? LZ4Factory.fastestJavaInstance().highCompressor(Math.min(compressionLevel, 17))
          : LZ4Factory.fastestJavaInstance().fastCompressor();
    }
  }

}
