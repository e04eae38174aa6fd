/*
 * Tokenizes strings by reusing a token already stored for the value, or by generating a new one
 * with a generator chosen by format and storing the pair. Detokenization is a repository lookup by
 * token. The constructor registers custom generators in the process-wide GeneratorProvider, so
 * every provider sharing it can see them. Non-string values pass through both directions
 * unchanged.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl;

import io.confluent.encryption.common.configuration.Builder;
import io.confluent.encryption.common.tokenization.TokenizationExecutionContext;
import io.confluent.encryption.common.tokenization.repository.TokenRepository;
import io.confluent.encryption.common.tokenization.tokenizer.impl.generators.Generator;
import io.confluent.encryption.common.tokenization.tokenizer.impl.generators.GeneratorProvider;
import io.confluent.encryption.common.tokenization.tokenizer.types.Value;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder(value = DefaultTokenProviderBuilder.class, Alias = "DefaultTokenProvider")
public class DefaultTokenProvider extends AbstractTokenProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTokenProvider.class);

  public DefaultTokenProvider(String name, TokenRepository repository,
                              Map<String, Class<Generator>> generators) {

    super(name, repository);
    generators.forEach((k, v) -> {
      LOGGER.info("Initializing custom token generator '{}'", k);
      GeneratorProvider.getInstance().addGenerator(k, v);
    });
  }

  @Override
  public Value getToken(Value value,
                        Map<String, Object> fieldProperties,
                        TokenizationExecutionContext executionContext) {

    // A null format is passed to getGenerator as it is.
    return this.getToken(value, null, fieldProperties, executionContext);
  }

  @Override
  public Value getToken(Value value,
                        String format,
                        Map<String, Object> fieldProperties,
                        TokenizationExecutionContext executionContext) {

    if (!value.isType(String.class)) {
      return value;
    }

    String stringToTokenize = (String) value.getValue();

    // Check to see if there was a token previously generated for this value and return it if so
    String existingToken = getTokenRepository().getTokenForValue(
        stringToTokenize,
        fieldProperties);

    // isNotEmpty treats both null and an empty string as no existing token, so either leads to
    // generation.
    if (StringUtils.isNotEmpty(existingToken)) {
      return new Value(existingToken);
    }

    Generator generator = GeneratorProvider.getInstance().getGenerator(format);
    if (generator == null) {
      // Without a generator, the plaintext itself is returned as the token.
      LOGGER.warn("No generator returned, will use the original value.");

      return value;
    }

    String token = generator.generate(stringToTokenize, format);

    // The repository's return value, not the generated string, becomes the token.
    return new Value(getTokenRepository().putTokenValuePair(token,
                                                            stringToTokenize,
                                                            fieldProperties));
  }

  /**
   * Also serves the four-argument getValue through the interface default, so the format never
   * affects detokenization.
   */
  @Override
  public Value getValue(Value value,
                        Map<String, Object> fieldProperties,
                        TokenizationExecutionContext executionContext) {

    if (!value.isType(String.class)) {
      return value;
    }

    return new Value(getTokenRepository().getValueForToken(
        (String) value.getValue(), fieldProperties));
  }
}
