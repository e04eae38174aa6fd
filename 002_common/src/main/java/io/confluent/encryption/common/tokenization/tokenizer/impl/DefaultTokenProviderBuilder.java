/*
 * Builds DefaultTokenProvider instances, merging generators supplied in code with generators named
 * in configuration; each configured one is loaded by class name and keyed by its configured key.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl;

import io.confluent.encryption.common.configuration.EncryptionProperties;
import io.confluent.encryption.common.tokenization.tokenizer.impl.generators.Generator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTokenProviderBuilder
    extends AbstractTokenProviderBuilder<DefaultTokenProvider, DefaultTokenProviderBuilder> {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(DefaultTokenProviderBuilder.class);

  /**
   * Maps generator key to class; entries added in setup overwrite earlier ones with the same key.
   */
  private Map<String, Class<Generator>> generators = new HashMap<>();

  public DefaultTokenProviderBuilder withGenerators(Map<String, Class<Generator>> generators) {
    this.generators = generators;
    return this;
  }

  @Override
  protected AbstractConfig getConfiguration(EncryptionProperties properties) {
    return new DefaultTokenProviderCfg(properties, getPrefix());
  }

  @Override
  protected void setup(AbstractConfig config) {
    // Copies first, so configured entries never change the map that was passed to withGenerators.
    generators = new HashMap<>(generators);

    // For a generator named "a", the keys read are repository.a.class and repository.a.key, which
    // DefaultTokenProviderCfg defines for each listed name.
    List<String> generatorsToRegister = config.getList(DefaultTokenProviderCfg.GENERATORS);

    if (generatorsToRegister != null) {
      generatorsToRegister.forEach(generator -> {
        final String className = config
            .getString(String.format(DefaultTokenProviderCfg.CLASS_KEY, generator));
        final String key = config
            .getString(String.format(DefaultTokenProviderCfg.KEY_NAME_KEY, generator));

        try {
          Class<Generator> generatorClass = (Class<Generator>) Class.forName(className);
          generators.put(key, generatorClass);
        } catch (ClassNotFoundException e) {
          LOGGER.error("Error looking up class '{}'.", className, e);
          // A missing class aborts the whole build.
          throw new RuntimeException(e);
        }
      });
    }
  }

  @Override
  protected DefaultTokenProvider getInstance() {
    // The provider is named after the builder prefix.
    return new DefaultTokenProvider(getPrefix(), getRepository(), generators);
  }
}
