/* Stand-in for the maker's JsonSchemaDataConfig, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.connect.json;

import java.util.Map;

/**
 * Settings of {@link JsonSchemaData}; the stand-in has none, the keys are ignored.
 */
public class JsonSchemaDataConfig {

  public JsonSchemaDataConfig(Map<?, ?> props) {
  }
}
