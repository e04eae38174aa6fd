/*
 * Compresses byte payloads through a CompressionProcessor, which is either injected directly,
 * built from an injected algorithm type, or built from the compression.type setting under the
 * configuration prefix. configure resolves the processor once and must run before processEncoding.
 * processEncoding hands the topic and headers from the execution context to the processor so it
 * can record the uncompressed length.
 */
package io.confluent.encryption.common.encoding.compression;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.compression.processors.AlgorithmTypes;

import java.util.Map;

import org.apache.kafka.common.Configurable;

public class CompressEncoder extends AbstractEncoder<byte[], byte[]> implements Configurable {

  private final String configurationPrefix;

  private AlgorithmTypes algorithmType;
  private CompressionProcessor compressionProcessor;


  public CompressEncoder(final String configurationPrefix) {
    this.configurationPrefix = configurationPrefix;
  }

  /**
   * A processor set here before configure wins over any algorithm type or configuration map.
   */
  public CompressEncoder setCompressionProcessor(final CompressionProcessor compressionProcessor) {
    this.compressionProcessor = compressionProcessor;
    return this;
  }

  public CompressEncoder setAlgorithmType(final AlgorithmTypes algorithmType) {
    this.algorithmType = algorithmType;
    return this;
  }

  @Override
  public void configure(Map<String, ?> map) {
    // Once a processor exists configure does nothing, so repeated calls keep the first one.
    if (compressionProcessor == null) {
      if (algorithmType == null) {
        final CompressEncoderCfg cfg = new CompressEncoderCfg(map, configurationPrefix);
        algorithmType = cfg.getAlgorithmType();
      }
      // Without an injected type the algorithm comes from configuration and defaults to LZ4 when
      // unset or unrecognized.
      compressionProcessor = algorithmType.getCompressionProcessorAndConfigure(map,
          configurationPrefix);
    }
  }

  @Override
  protected byte[] processEncoding(byte[] dataToEncode, EncodingExecutionContext executionContext) {
    return compressionProcessor.process(executionContext.getTopic(), executionContext.getHeaders(),
        dataToEncode, executionContext);
  }

}
