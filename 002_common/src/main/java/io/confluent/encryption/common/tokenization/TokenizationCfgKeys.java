/*
 * Key names and format templates for tokenization settings; a prefix fills %s, so "tokenization"
 * gives "tokenization.provider.name".
 */
package io.confluent.encryption.common.tokenization;

public interface TokenizationCfgKeys {
    String ROOT = "repository.";
    String PROVIDER_ROOT = "provider.";

    String REPO_CFG_KEY = "%s.repository.name";
    String REPO_CLASS = "%s.repository.class";

    String PROVIDER_CFG_KEY = "%s.provider.name";
    String PROVIDER_CLASS = "%s.provider.class";
}
