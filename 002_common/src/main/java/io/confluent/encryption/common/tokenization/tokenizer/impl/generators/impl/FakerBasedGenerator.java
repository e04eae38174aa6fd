/*
 * Base for generators backed by datafaker Faker objects. configure stores the locale parameter as
 * a language tag, defaulting to en. getFaker returns a Faker for that locale from a cache shared
 * by all instances; an entry is built on first use and dropped after 24 hours without access.
 * configure must run before getFaker, because the Guava cache rejects a null key.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl.generators.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.confluent.encryption.common.tokenization.tokenizer.impl.generators.Generator;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.datafaker.Faker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class FakerBasedGenerator implements Generator {
  private static final Logger LOGGER = LoggerFactory.getLogger(FakerBasedGenerator.class);
  private static final Cache<String, Faker> fakers = CacheBuilder
      .newBuilder()
      .expireAfterAccess(24, TimeUnit.HOURS)
      .build();

  private String locale;

  Faker getFaker() {
    try {
      return fakers.get(locale, () -> new Faker(Locale.forLanguageTag(locale)));
    } catch (ExecutionException e) {
      LOGGER.error(e.toString());
      return new Faker(Locale.forLanguageTag(locale));
    }
  }

  @Override
  public void configure(Map<String, String> parameters) {
    locale = parameters.getOrDefault("locale", "en");
  }
}
