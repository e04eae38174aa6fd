/* Stand-in for the maker's AvroDataConfig, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.connect.avro;

import java.util.Map;

/**
 * Settings of {@link AvroData}; the stand-in has none, the keys are ignored.
 */
public class AvroDataConfig {

  public AvroDataConfig(Map<?, ?> props) {
  }
}
