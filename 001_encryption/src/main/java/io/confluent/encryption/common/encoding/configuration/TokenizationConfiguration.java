/*
 * Contract for resolving the tokenization pattern for a given encoding execution context.
 */
package io.confluent.encryption.common.encoding.configuration;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;

public interface TokenizationConfiguration {
  public String getPattern(EncodingExecutionContext executionContext);
}
