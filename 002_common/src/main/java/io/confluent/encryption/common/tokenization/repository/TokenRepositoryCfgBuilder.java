/*
 * Fluently builds a Kafka ConfigDef for a token repository. withRepository defines an optional
 * string "repository.name" with a null default and high importance. with lets callers add their
 * own definitions through a callback. build returns the same ConfigDef instance it has been
 * filling, so any call made after build also changes the definition already returned.
 */
package io.confluent.encryption.common.tokenization.repository;

import org.apache.kafka.common.config.ConfigDef;

public class TokenRepositoryCfgBuilder {

    public static final String ROOT = "repository.";

    public static final String REPO_NAME = "repository.name";
    public static final String REPO_NAME_DOC = "Name of the respository.";

    private final ConfigDef configDef = new ConfigDef();

    public static TokenRepositoryCfgBuilder newBuilder() {
        return new TokenRepositoryCfgBuilder();
    }

    /**
     * Calling this twice defines the same name twice, and ConfigDef.define throws a
     * ConfigException on that.
     */
    public TokenRepositoryCfgBuilder withRepository() {
        configDef.define(
                REPO_NAME,
                ConfigDef.Type.STRING,
                null,
                ConfigDef.Importance.HIGH,
                REPO_NAME_DOC);
        return this;
    }

    /**
     * The callback gets the shared ConfigDef directly, and the same duplicate-name rule applies to
     * its definitions.
     */
    public TokenRepositoryCfgBuilder with(CustomDefine customDefine) {
        customDefine.define(configDef);
        return this;
    }

    public ConfigDef build() {
        return this.configDef;
    }

    /**
     * Callback for adding repository-specific entries to the ConfigDef being built.
     */
    public static interface CustomDefine {
        public void define(ConfigDef configDef);
    }
}
