/*
 * Contract for turning values into tokens and back. Every default returns its input unchanged, so
 * an implementation overrides only the directions it supports.
 */
package io.confluent.encryption.common.tokenization.tokenizer;

import io.confluent.encryption.common.tokenization.TokenizationExecutionContext;
import io.confluent.encryption.common.tokenization.repository.TokenRepository;
import io.confluent.encryption.common.tokenization.tokenizer.types.Value;

import java.util.Map;

public interface TokenProvider {


  default Value getToken(Value value, Map<String, Object> fieldProperties,
      TokenizationExecutionContext executionContext) {
    return value;
  }

  /**
   * Does not delegate to the three-argument form, so overriding only that form leaves formatted
   * tokenization as the identity.
   */
  default Value getToken(Value value, String format, Map<String, Object> fieldProperties,
      TokenizationExecutionContext executionContext) {
    return value;
  }

  default Value getValue(Value token, Map<String, Object> fieldProperties,
      TokenizationExecutionContext executionContext) {
    return token;
  }

  default Value getValue(Value token, String format, Map<String, Object> fieldProperties,
      TokenizationExecutionContext executionContext) {
    // Drops the format and uses the three-argument form.
    return getValue(token, fieldProperties, executionContext);
  }

  TokenRepository getTokenRepository();
}
