/*
 * Replaces a value with the lowercase hex SHA-256 of its UTF-8 bytes, 64 characters long. Equal
 * inputs always give equal output, and the format and parameters are ignored.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl.generators.impl;

import com.google.common.hash.Hashing;

import io.confluent.encryption.common.tokenization.tokenizer.impl.generators.Generator;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HashGenerator implements Generator {
  @Override
  public void configure(Map<String, String> parameters) {
  }

  @Override
  public String generate(String value, String format) {
    return Hashing.sha256().hashString(value, StandardCharsets.UTF_8).toString();
  }
}
