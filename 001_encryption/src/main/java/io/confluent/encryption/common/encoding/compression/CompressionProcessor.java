/*
 * Contract shared by the compressors and decompressors: process transforms one payload, and the
 * default helpers write or read the uncompressed length in a record header so a decompressor can
 * size its output.
 */
package io.confluent.encryption.common.encoding.compression;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.header.Headers;

public interface CompressionProcessor extends Configurable {

  int UNKNOWN_ORIGINAL_SIZE = -1;

  String COMPRESS_LENGTH = "compress/length";

  /**
   * The default ignores the prefix. Processors that read their own settings override it, and it
   * must be called before configure.
   */
  default CompressionProcessor setConfigurationPrefix(final String configurationPrefix) {
    return this;
  }

  byte[] process(final String topic, final Headers headers, final byte[] data,
      final EncodingExecutionContext executionContext);

  default void addOriginalSizeToHeaders(final int length, final Headers headers,
      final boolean isKey) {
    // Writes the header only when it is absent, so a length already present is kept.
    HeadersUtils.setIntegerIfMissing(headers, COMPRESS_LENGTH, isKey, () -> length);
  }

  default int getOriginalSizeFromHeaders(final Headers headers, final boolean isKey) {
    // Returns -1 when no length header exists for the key or value side chosen by isKey.
    return HeadersUtils.contains(headers, COMPRESS_LENGTH, isKey) ? HeadersUtils.getInteger(headers, COMPRESS_LENGTH, isKey) : UNKNOWN_ORIGINAL_SIZE;
  }


}
