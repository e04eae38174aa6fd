/*
 * Configuration for DefaultTokenProvider whose key set depends on its own values. A first pass
 * reads the generator list; the full definition then adds repository.name and one class entry and
 * one key entry for each listed generator.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl;

import io.confluent.encryption.common.configuration.ConfigurationUtils;
import io.confluent.encryption.common.tokenization.tokenizer.AbstractTokenProviderCfg;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class DefaultTokenProviderCfg extends AbstractTokenProviderCfg {

  public static final String GENERATORS = ROOT + "generators";
  public static final String GENERATORS_DOC = "List of generators";
  public static final String CLASS_KEY = ROOT + "%s.class";
  public static final String KEY_NAME_KEY = ROOT + "%s.key";


  private static ConfigDef getConfigDef(final Map<?, ?> cfg) {
    ConfigDef basedCfg = new ConfigDef()
        .define(GENERATORS,
            ConfigDef.Type.LIST,
            "",
            ConfigDef.Importance.HIGH,
            GENERATORS_DOC);

    // Parses the originals with only the generator list defined, to learn which per-generator keys
    // to define.
    DefaultTokenProviderCfg tokenProviderCfg = new DefaultTokenProviderCfg(basedCfg, cfg);
    List<String> generators = tokenProviderCfg.getList(GENERATORS);

    if (generators == null) {
      return basedCfg;
    }

    // From here on, repository.name, which has no default, is required.
    final ConfigDef configDef = AbstractTokenProviderCfg.getConfigDef()
        .define(GENERATORS,
            ConfigDef.Type.LIST,
            "",
            ConfigDef.Importance.HIGH,
            GENERATORS_DOC);

    // each listed generator gets its own class and key entries
    generators.forEach((generator) -> {
      // Generator "hash" yields repository.hash.class and repository.hash.key; neither has a
      // default, so each listed generator must set both.
      final String classKey = String.format(CLASS_KEY, generator);
      final String keyNameKey = String
          .format(KEY_NAME_KEY, generator);

      configDef.define(classKey,
          ConfigDef.Type.STRING,
          ConfigDef.Importance.HIGH,
          "TODO")
          .define(keyNameKey,
              ConfigDef.Type.STRING,
              ConfigDef.Importance.HIGH,
              "TODO");
    });

    return configDef;
  }

  protected DefaultTokenProviderCfg(ConfigDef definition, final Map<?, ?> originals) {
    super(definition, originals);
  }

  public DefaultTokenProviderCfg(final Map<?, ?> originals, String name) {
    // Applies ConfigurationUtils.withPrefix for the provider name before parsing.
    this(ConfigurationUtils.withPrefix(originals, name));
  }

  protected DefaultTokenProviderCfg(final Map<?, ?> originals) {
    super(getConfigDef(originals), originals);
  }
}
