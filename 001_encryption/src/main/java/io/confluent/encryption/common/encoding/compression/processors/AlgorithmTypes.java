/*
 * Maps each supported algorithm name to factories for its compressing and decompressing
 * processors, and turns configuration strings into constants. Callers pick a constant, usually
 * through fromString, and then call one of the AndConfigure methods. Each of those builds a fresh
 * processor, gives it the configuration prefix, and configures it from the full map.
 */
package io.confluent.encryption.common.encoding.compression.processors;

import io.confluent.encryption.common.encoding.compression.CompressionProcessor;

import java.util.Map;
import java.util.function.Supplier;

public enum AlgorithmTypes {

  LZ4("LZ4", LZ4CompressionProcessor::new, LZ4DecompressionProcessor::new),
  GZIP("GZIP", GZIPCompressionTransform::new, GZIPDecompressionProcessor::new),
  SNAPPY("SNAPPY", SnappyCompressionProcessor::new, SnappyDecompressionProcessor::new),
  ZSTD("ZSTD", ZSTDCompressionProcessor::new, ZSTDDecompressionProcessor::new);

  private final String value;
  /**
   * Suppliers, so each call builds a new processor instead of sharing one instance.
   */
  private final Supplier<CompressionProcessor> compressionSupplier;
  private final Supplier<CompressionProcessor> decompressionSupplier;

  AlgorithmTypes(final String value,
      final Supplier<CompressionProcessor> compressionSupplier,
      final Supplier<CompressionProcessor> decompressionSupplier) {
    this.value = value;
    this.compressionSupplier = compressionSupplier;
    this.decompressionSupplier = decompressionSupplier;
  }

  public CompressionProcessor getCompressionProcessorAndConfigure(
      final Map<String, ?> map, final String configurationPrefix) {
    final CompressionProcessor handler =
        compressionSupplier.get().setConfigurationPrefix(configurationPrefix);
    handler.configure(map);
    return handler;
  }

  public CompressionProcessor getDecompressionProcessorAndConfigure(
      final Map<String, ?> map, final String configurationPrefix) {
    final CompressionProcessor handler =
        decompressionSupplier.get().setConfigurationPrefix(configurationPrefix);
    handler.configure(map);
    return handler;
  }

  @Override
  public String toString() {
    return value;
  }

  /**
   * Case-insensitive. For example "gzip" gives GZIP and "brotli" gives LZ4. A null value throws
   * NullPointerException from equalsIgnoreCase.
   */
  public static AlgorithmTypes fromString(final String value) {
    if (value.equalsIgnoreCase(LZ4.toString())) {
      return LZ4;
    } else if (value.equalsIgnoreCase(GZIP.toString())) {
      return GZIP;
    } else if (value.equalsIgnoreCase(SNAPPY.toString())) {
      return SNAPPY;
    } else if (value.equalsIgnoreCase(ZSTD.toString())) {
      return ZSTD;
    } else {
      // Default if type is not understood.
      return LZ4;
    }
  }
}
