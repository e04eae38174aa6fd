/*
 * Answers every call from its arguments alone, with no state beyond its logger, so no earlier call
 * affects a later one.
 */
package io.confluent.encryption.common.tokenization.repository.impl;

import io.confluent.encryption.common.tokenization.repository.TokenRepository;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A repository that stores nothing: the token is used as given and no lookup finds anything.
 */
public class NoopRepository implements TokenRepository {

  private static final Logger LOGGER = LoggerFactory.getLogger(NoopRepository.class);

  public NoopRepository(String name) {
    // The name is only logged, not kept.
    LOGGER.debug("No token repository for '{}', tokens are not stored.", name);
  }

  @Override
  public String putTokenValuePair(String token, String value, Map<String, Object> properties) {
    // The value and properties are dropped, and the caller gets its own token back.
    return token;
  }

  @Override
  public String getValueForToken(String token, Map<String, Object> properties) {
    return null;
  }

  @Override
  public String getTokenForValue(String value, Map<String, Object> properties) {
    return null;
  }
}
