/*
 * Masks values instead of tokenizing them, with no repository involved. Each call asks the
 * execution context's registry for a MaskGenerator chosen from the field properties and applies
 * it. getValue runs the same masking as getToken, so there is no path back to the original value
 * here.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl;

import io.confluent.encryption.common.configuration.Builder;
import io.confluent.encryption.common.tokenization.TokenizationExecutionContext;
import io.confluent.encryption.common.tokenization.repository.TokenRepository;
import io.confluent.encryption.common.tokenization.tokenizer.impl.masking.MaskGenerator;
import io.confluent.encryption.common.tokenization.tokenizer.types.Value;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Builder(value = MaskingTokenProviderBuilder.class, Alias = "MaskingTokenProvider")
@Slf4j
public class MaskingTokenProvider extends AbstractTokenProvider {

  /**
   * Property key passed to the registry together with the field properties to pick the mask
   * generator.
   */
  public static final String GENERATOR_CLASS = "generator.class";

  public MaskingTokenProvider(String name) {
    super(name);
  }


  @Override
  public Value getToken(Value value,
                        Map<String, Object> fieldProperties,
                        TokenizationExecutionContext executionContext) {
    // Resolved on every call, so each field can use its own generator through its properties; a
    // null context throws.
    MaskGenerator generator = executionContext.getRegistry()
        .getOrCreate(GENERATOR_CLASS, fieldProperties);

    // With no generator, the value passes through unmasked.
    if (generator == null) {
      return value;
    }

    return generator.maskValue(value, fieldProperties);
  }

  @Override
  public Value getToken(Value value,
                        String format,
                        Map<String, Object> fieldProperties,
                        TokenizationExecutionContext executionContext) {
    MaskGenerator generator = executionContext.getRegistry()
        .getOrCreate(GENERATOR_CLASS, fieldProperties);

    if (generator == null) {
      return value;
    }

    return generator.maskValue(value, format, fieldProperties);
  }

  @Override
  public Value getValue(Value token,
                        Map<String, Object> fieldProperties,
                        TokenizationExecutionContext executionContext) {

    // The reverse direction masks as well.
    return getToken(token, fieldProperties, executionContext);
  }

  @Override
  public Value getValue(Value token,
                        String format,
                        Map<String, Object> fieldProperties,
                        TokenizationExecutionContext executionContext) {

    return getToken(token, format, fieldProperties, executionContext);
  }

  @Override
  public TokenRepository getTokenRepository() {
    // Returns null rather than the NoopRepository the superclass created, so callers of
    // getTokenRepository must handle null.
    return null;
  }
}
