/*
 * Base provider that holds a name and the token repository it uses; the name-only constructor
 * falls back to a NoopRepository named after the provider.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl;

import io.confluent.encryption.common.tokenization.repository.TokenRepository;
import io.confluent.encryption.common.tokenization.repository.impl.NoopRepository;
import io.confluent.encryption.common.tokenization.tokenizer.TokenProvider;

import java.util.Objects;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractTokenProvider implements TokenProvider {

  @NonNull
  private TokenRepository repository;

  /**
   * Lombok generates getName() from this field.
   */
  @Getter
  @NonNull
  private String name;

  @Override
  public TokenRepository getTokenRepository() {
    return repository;
  }

  protected AbstractTokenProvider(String name, TokenRepository repository) {
    // Both constructors reject null arguments themselves, through requireNonNull.
    Objects.requireNonNull(name);
    Objects.requireNonNull(repository);

    this.name = name;
    this.repository = repository;
  }

  protected AbstractTokenProvider(String name) {
    Objects.requireNonNull(name);

    this.name = name;
    repository = new NoopRepository(name);
  }
}
