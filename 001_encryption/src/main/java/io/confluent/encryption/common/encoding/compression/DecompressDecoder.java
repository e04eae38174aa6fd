/*
 * Decompresses byte payloads through a CompressionProcessor, which is either injected, built from
 * an injected algorithm type, or built from decompression.type under the configuration prefix.
 * configure resolves it once and must run before processDecoding. The record headers from the
 * execution context are passed on because some decompressors size their output from a stored
 * length.
 */
package io.confluent.encryption.common.encoding.compression;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.compression.processors.AlgorithmTypes;

import java.util.Map;

import org.apache.kafka.common.Configurable;

public class DecompressDecoder extends AbstractDecoder<byte[], byte[]> implements Configurable {

  private final String configurationPrefix;

  private AlgorithmTypes algorithmType;
  private CompressionProcessor decompressionProcessor;

  public DecompressDecoder(final String configurationPrefix) {
    this.configurationPrefix = configurationPrefix;
  }

  /**
   * A processor injected here makes configure skip both the algorithm type and the configuration
   * map.
   */
  public DecompressDecoder setDecompressionProcessor(
      final CompressionProcessor decompressionProcessor) {
    this.decompressionProcessor = decompressionProcessor;
    return this;
  }

  public DecompressDecoder setAlgorithmType(final AlgorithmTypes algorithmType) {
    this.algorithmType = algorithmType;
    return this;
  }

  @Override
  public void configure(Map<String, ?> map) {
    // Resolution order: the injected processor, then the injected algorithm type, then
    // decompression.type under the prefix, which defaults to LZ4.
    if (decompressionProcessor == null) {
      if (algorithmType == null) {
        final DecompressDecoderCfg cfg = new DecompressDecoderCfg(map, configurationPrefix);
        algorithmType = cfg.getAlgorithmType();
      }
      decompressionProcessor = algorithmType.getDecompressionProcessorAndConfigure(map,
          configurationPrefix);
    }
  }

  @Override
  protected byte[] processDecoding(final byte[] data,
      final EncodingExecutionContext executionContext) {
    // For LZ4 the headers must carry the length written by the encoder, or the data comes back
    // unchanged.
    return decompressionProcessor.process(executionContext.getTopic(), executionContext.getHeaders(),
        data, executionContext);
  }

}
