/*
 * Wraps a nested token repository and routes each public call through a value transformer into the
 * subclass's do methods. Values going in are transformed first, both when storing a pair and when
 * looking up a token by value. A value coming out of a token lookup is restored. Tokens pass
 * through unchanged.
 */
package io.confluent.encryption.common.tokenization.repository.impl;

import io.confluent.encryption.common.tokenization.repository.TokenRepository;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorates a nested repository. Values are transformed at this public boundary, so the
 * subclass and the nested repository both hold the transformed form.
 */
public abstract class AbstractTokenRepositoryContainer implements TokenRepository {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(AbstractTokenRepositoryContainer.class);

  /**
   * Uses both default methods, so a container built without a transformer stores and returns
   * values unchanged.
   */
  private static final ValueTransformer IDENTITY = new ValueTransformer() { };

  private final TokenRepository repository;
  private final ValueTransformer valueTransformer;

  protected AbstractTokenRepositoryContainer(String repositoryName,
                                             TokenRepository nestedRepository) {
    this(repositoryName, nestedRepository, IDENTITY);
  }

  protected AbstractTokenRepositoryContainer(String repositoryName,
                                             TokenRepository nestedRepository,
                                             ValueTransformer valueTransformer) {
    // The name is only checked and logged; it is not kept.
    Objects.requireNonNull(repositoryName);
    Objects.requireNonNull(nestedRepository);
    Objects.requireNonNull(valueTransformer);

    LOGGER.debug("Repository '{}' over '{}'.", repositoryName, nestedRepository.getClass().getName());
    this.repository = nestedRepository;
    this.valueTransformer = valueTransformer;
  }

  protected TokenRepository getRepository() {
    return repository;
  }

  @Override
  public String putTokenValuePair(String token, String value, Map<String, Object> properties) {
    return doPutTokenValuePair(token, valueTransformer.transform(value), properties);
  }

  @Override
  public String getValueForToken(String token, Map<String, Object> properties) {
    String storedValue = doGetValueForToken(token, properties);
    // A missing value stays null and is not passed to restore.
    return storedValue == null ? null : valueTransformer.restore(storedValue);
  }

  @Override
  public String getTokenForValue(String value, Map<String, Object> properties) {
    // The lookup value is transformed the same way as a stored one. So with a deterministic
    // transformer it matches the stored form of the same value.
    return doGetTokenForValue(valueTransformer.transform(value), properties);
  }

  protected abstract String doPutTokenValuePair(String token,
                                                String value,
                                                Map<String, Object> fieldProperties);

  protected abstract String doGetValueForToken(String token, Map<String, Object> fieldProperties);

  protected abstract String doGetTokenForValue(String value, Map<String, Object> fieldProperties);
}
