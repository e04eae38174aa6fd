package io.confluent.encryption.common.tokenization.tokenizer.impl.generators.impl;

import io.confluent.encryption.common.tokenization.tokenizer.impl.generators.Generator;

import java.util.Map;

public class HashGenerator implements Generator {
  @Override
  public void configure(Map<String, String> parameters) {
  }

  @Override
  public String generate(String value, String format) {
    return Integer.toHexString(value.hashCode());
  }
}
