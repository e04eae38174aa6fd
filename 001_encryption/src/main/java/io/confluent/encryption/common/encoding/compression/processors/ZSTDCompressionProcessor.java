/*
 * Compresses payloads with ZSTD at a level read once from configuration, after recording the
 * uncompressed length in the headers. setConfigurationPrefix must come before configure, so that
 * the level is read from the right keys.
 */
package io.confluent.encryption.common.encoding.compression.processors;

import com.github.luben.zstd.Zstd;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.compression.CompressionProcessor;

import java.util.Map;

import org.apache.kafka.common.header.Headers;

public class ZSTDCompressionProcessor implements CompressionProcessor {

  // -10 marks the ratio as not yet configured
  private int compressionRatio = -10;
  private String configurationPrefix;

  @Override
  public ZSTDCompressionProcessor setConfigurationPrefix(final String configurationPrefix) {
    this.configurationPrefix = configurationPrefix;
    return this;
  }

  @Override
  public byte[] process(final String topic, Headers headers, byte[] data,
      final EncodingExecutionContext executionContext) {
    if (data == null) {
      return null;
    } else {
      addOriginalSizeToHeaders(data.length, headers, executionContext.isForKey());
    }
    // The level goes straight to Zstd.compress and is -5 when nothing is configured.
    return Zstd.compress(data, compressionRatio);
  }

  @Override
  public void configure(Map<String, ?> map) {
    // The config rejects values below -5, so -10 can only mean "unset". Later configure calls keep
    // the first level read.
    if (compressionRatio == -10) {
      final ZSTDCompressionCfg compressionCfg = new ZSTDCompressionCfg(map, configurationPrefix);
      compressionRatio = compressionCfg.getInt(ZSTDCompressionCfg.COMPRESSION_LEVEL);
    }
  }
}
