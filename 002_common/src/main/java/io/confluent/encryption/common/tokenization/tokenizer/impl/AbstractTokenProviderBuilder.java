/*
 * Template for provider builders: build resolves the repository, parses the configuration, lets
 * the subclass apply it, and then asks the subclass for the instance.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl;

import io.confluent.encryption.common.configuration.AbstractBuilder;
import io.confluent.encryption.common.configuration.EncryptionProperties;
import io.confluent.encryption.common.tokenization.repository.TokenRepository;
import io.confluent.encryption.common.tokenization.tokenizer.TokenProvider;

import org.apache.kafka.common.config.AbstractConfig;

public abstract class AbstractTokenProviderBuilder<T extends TokenProvider,
    TB extends AbstractTokenProviderBuilder<T, TB>> extends AbstractBuilder<T, TB> {

  private TokenRepository repository;

  public TokenRepository getRepository() {
    return repository;
  }

  @Override
  @SuppressWarnings("unchecked")
  public T build() {

    // Configuration is parsed and setup runs only on this branch, so a builder given a repository
    // through withRepository skips both and goes straight to getInstance.
    if (repository == null) {
      // The repository name and class keys are looked up under this builder's prefix.
      repository = getRegistry().getOrCreate(
          "%s.repository.name",
          "%s.repository.class",
          getPrefix(),
          getProperties());
      EncryptionProperties properties = new EncryptionProperties(getProperties(), getPrefix());
      AbstractConfig cfg = getConfiguration(properties);
      setup(cfg);
    }
    
    return getInstance();
  }

  public AbstractTokenProviderBuilder withRepository(TokenRepository repository) {
    this.repository = repository;
    return this;
  }

  protected abstract AbstractConfig getConfiguration(EncryptionProperties properties);

  protected abstract void setup(AbstractConfig configuration);

  protected abstract T getInstance();
}
