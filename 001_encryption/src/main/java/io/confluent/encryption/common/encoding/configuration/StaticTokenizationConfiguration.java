/*
 * Tokenization configuration that holds one pattern fixed at construction and returns it for every
 * context; the pattern may be null.
 */
package io.confluent.encryption.common.encoding.configuration;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;

public class StaticTokenizationConfiguration implements TokenizationConfiguration {

  private final String pattern;

  public StaticTokenizationConfiguration(String pattern) {
    this.pattern = pattern;
  }

  @Override
  public String getPattern(EncodingExecutionContext executionContext) {
    return this.pattern;
  }
}
