/*
 * Reads the LZ4 compression level from prefixed configuration under the key compression.ratio.
 */
package io.confluent.encryption.common.encoding.compression.processors;

import io.confluent.encryption.common.configuration.ConfigurationUtils;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class LZ4CompressionCfg extends AbstractConfig {


  public static final String COMPRESSION_LEVEL = "compression.ratio";
  public static final String COMPRESSION_LEVEL_DOC = "Set the compression level.";

  protected static ConfigDef getConfigDef() {
    // The default -1 keeps the fast compressor; any value from 0 up selects the high compressor.
    // No range is enforced here.
    return new ConfigDef()
        .define(COMPRESSION_LEVEL, ConfigDef.Type.INT, -1, ConfigDef.Importance.MEDIUM,
            COMPRESSION_LEVEL_DOC);
  }

  public LZ4CompressionCfg(final Map<?, ?> originals, final String name) {
    this(ConfigurationUtils.withPrefix(originals, name));
  }

  protected LZ4CompressionCfg(final Map<?, ?> originals) {
    super(getConfigDef(), originals, true);
  }
}
