/*
 * Reads the encoder's compression algorithm from Kafka-style configuration, using only the keys
 * under the given prefix.
 */
package io.confluent.encryption.common.encoding.compression;

import io.confluent.encryption.common.configuration.ConfigurationUtils;
import io.confluent.encryption.common.encoding.compression.processors.AlgorithmTypes;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class CompressEncoderCfg extends AbstractConfig {

  public static final String COMPRESSION_TYPE = "compression.type";
  public static final String COMPRESSION_TYPE_DOC = "Set the compression type.";

  /**
   * compression.type defaults to LZ4 when the key is absent.
   */
  protected static ConfigDef getConfigDef() {
    return new ConfigDef()
        .define(COMPRESSION_TYPE, ConfigDef.Type.STRING, AlgorithmTypes.LZ4.toString(),
            ConfigDef.Importance.MEDIUM, COMPRESSION_TYPE_DOC);
  }

  public CompressEncoderCfg(final Map<?, ?> originals, final String name) {
    this(ConfigurationUtils.withPrefix(originals, name));
  }

  public AlgorithmTypes getAlgorithmType() {
    // Matching ignores case, so "zstd" gives ZSTD, and an unrecognized name falls back to LZ4
    // instead of failing configuration.
    return AlgorithmTypes.fromString(getString(COMPRESSION_TYPE));
  }

  protected CompressEncoderCfg(final Map<?, ?> originals) {
    // The true flag makes AbstractConfig log the parsed values.
    super(getConfigDef(), originals, true);
  }
}
