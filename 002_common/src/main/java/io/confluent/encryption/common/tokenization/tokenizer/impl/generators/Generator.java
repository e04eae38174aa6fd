/*
 * Contract for generators: configured with parameters, then asked for output from a value and
 * format.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl.generators;

import java.util.Map;

public interface Generator {
  void configure(Map<String, String> parameters);
  String generate(String value, String format);
}
