/*
 * Wraps a map as an AbstractConfig with no defined keys, leaving only the originals.
 */
package io.confluent.encryption.common.crypto.cipher;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class StackCfg extends AbstractConfig {

  public StackCfg(Map<?, ?> originals) {
    super(new ConfigDef(), originals);
  }
}
