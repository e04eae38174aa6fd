/*
 * Returns a new random 36-character UUID string on each call and ignores the input value, format
 * and parameters.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl.generators.impl;

import io.confluent.encryption.common.tokenization.tokenizer.impl.generators.Generator;

import java.util.Map;
import java.util.UUID;

public class UUIDGenerator implements Generator {

  @Override
  public void configure(Map<String, String> parameters) {
  }

  @Override
  public String generate(String value, String format) {
    return UUID.randomUUID().toString();
  }
}
