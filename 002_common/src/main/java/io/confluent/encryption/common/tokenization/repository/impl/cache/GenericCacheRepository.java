/*
 * Puts a read-through cache in front of a nested token repository. Writes go to the nested
 * repository first, and the token it returns is cached with the value. Reads check the Cache in
 * the matching direction; on a miss they ask the nested repository and cache any non-null answer.
 * All three operations are synchronized on the instance, so cache and nested calls for one
 * repository never interleave.
 */
package io.confluent.encryption.common.tokenization.repository.impl.cache;

import io.confluent.encryption.common.tokenization.repository.TokenRepository;
import io.confluent.encryption.common.tokenization.repository.impl.AbstractTokenRepositoryContainer;
import io.confluent.encryption.common.tokenization.repository.impl.ValueTransformer;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the base support for implementing token caching.
 *
 * <p>Lookups are served from the cache first and fall back to the nested repository,
 * caching whatever the nested repository returns.
 */
public abstract class GenericCacheRepository extends AbstractTokenRepositoryContainer {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(GenericCacheRepository.class);

  /**
   * Serves both lookup directions; one set call stores a pair so that either side can later find
   * the other.
   */
  private final Cache cache;

  protected GenericCacheRepository(Cache cache,
                                   String repositoryName,
                                   TokenRepository nestedRepository) {

    super(repositoryName, nestedRepository);
    Objects.requireNonNull(cache);
    this.cache = cache;
  }

  protected GenericCacheRepository(Cache cache,
                                   String repositoryName,
                                   TokenRepository nestedRepository,
                                   ValueTransformer valueTransformer) {

    super(repositoryName, nestedRepository, valueTransformer);
    Objects.requireNonNull(cache);
    this.cache = cache;
  }

  @Override
  protected synchronized String doPutTokenValuePair(String token,
                                                    String value,
                                                    Map<String, Object> fieldProperties) {

    String result = getRepository().putTokenValuePair(token, value, fieldProperties);
    // Caches result rather than the token argument, so later cache hits return whatever token the
    // nested repository reported.
    cache.set(result, value);

    return result;
  }

  @Override
  protected synchronized String doGetValueForToken(String token,
                                                   Map<String, Object> fieldProperties) {

    try {
      String value = cache.getById(token);

      if (value == null) {
        // if the value returned from the cache is null, we haven't seen the token before
        value = getRepository().getValueForToken(token, fieldProperties);

        // Null answers are not cached, so an unknown token reaches the nested repository on every
        // call. For example, "tok1" first misses, is fetched as "alice" and cached, and the next
        // call is served from the cache.
        if (value != null) {
          cache.set(token, value);
        }
      }

      return value;
    } catch (Throwable e) {
      // Logs and then rethrows the same throwable, so callers still see the original failure type.
      LOGGER.error("Error looking up the value for a token.", e);
      throw e;
    }
  }

  @Override
  protected synchronized String doGetTokenForValue(String value,
                                                   Map<String, Object> fieldProperties) {

    try {
      String token = cache.getByValue(value);

      if (token != null) {
        return token;
      }

      token = getRepository().getTokenForValue(value, fieldProperties);

      if (token != null) {
        cache.set(token, value);
      }

      return token;
    } catch (Throwable e) {
      LOGGER.error("Error looking up the token for a value.", e);
      throw e;
    }
  }
}
