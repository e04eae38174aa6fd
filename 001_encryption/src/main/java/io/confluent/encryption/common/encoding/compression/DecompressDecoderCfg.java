/*
 * Reads the decoder's algorithm from prefixed configuration under its own key, decompression.type,
 * which is separate from the encoder's compression.type, so both sides must name the same
 * algorithm for a round trip.
 */
package io.confluent.encryption.common.encoding.compression;

import io.confluent.encryption.common.configuration.ConfigurationUtils;
import io.confluent.encryption.common.encoding.compression.processors.AlgorithmTypes;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class DecompressDecoderCfg extends AbstractConfig {

  public static final String DECOMPRESSION_TYPE = "decompression.type";
  public static final String DECOMPRESSION_TYPE_DOC = "Set the decompression type.";

  /**
   * decompression.type defaults to LZ4 when the key is absent.
   */
  protected static ConfigDef getConfigDef() {
    return new ConfigDef()
        .define(DECOMPRESSION_TYPE, ConfigDef.Type.STRING, AlgorithmTypes.LZ4.toString(),
            ConfigDef.Importance.MEDIUM, DECOMPRESSION_TYPE_DOC);
  }

  public DecompressDecoderCfg(final Map<?, ?> originals, final String name) {
    this(ConfigurationUtils.withPrefix(originals, name));
  }

  public AlgorithmTypes getAlgorithmType() {
    // Case-insensitive. An unrecognized name quietly becomes LZ4.
    return AlgorithmTypes.fromString(getString(DECOMPRESSION_TYPE));
  }

  protected DecompressDecoderCfg(final Map<?, ?> originals) {
    // The true flag makes AbstractConfig log the parsed values.
    super(getConfigDef(), originals, true);
  }


}
