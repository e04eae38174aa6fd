/*
 * Builds a Tokenization by resolving a TokenProvider from the inherited registry and properties.
 * build first tries the configured prefix, then the prefix with ".tokenization" appended. With no
 * prefix it looks under "tokenization" alone. withEncryption can share an Encryption's registry,
 * so tokenization resolves providers alongside it.
 */
package io.confluent.encryption.common.tokenization;

import io.confluent.encryption.common.configuration.AbstractBuilder;
import io.confluent.encryption.common.crypto.Encryption;
import io.confluent.encryption.common.tokenization.tokenizer.TokenProvider;

import org.apache.commons.lang3.StringUtils;

public class TokenizationBuilder extends AbstractBuilder<Tokenization, TokenizationBuilder> {

    public static final String CONFIGURATION_PREFIX = "tokenization";

    /**
     * Private, so instances come only from newBuilder.
     */
    private TokenizationBuilder() {
    }

    public static TokenizationBuilder newBuilder() {
        return new TokenizationBuilder();
    }

    public TokenizationBuilder withEncryption(Encryption encryption) {
        // A null encryption leaves the current registry as it is.
        if (encryption != null) {
            withRegistry(encryption.getRegistry());
        }
        return this;
    }

    @Override
    public Tokenization build() {
        String prefix = this.getPrefix();
        TokenProvider tokenProvider;
        // For example, a prefix of "value" tries "value" first and then "value.tokenization"; a
        // null or empty prefix tries only "tokenization".
        if (StringUtils.isEmpty(prefix)) {
            tokenProvider = this.getProvider(CONFIGURATION_PREFIX);
        } else {
            tokenProvider = this.getProvider(prefix);
            if (tokenProvider == null) {
                tokenProvider = this.getProvider(prefix + "." + CONFIGURATION_PREFIX);
            }
        }
        if (tokenProvider == null) {
            // Returns null instead of throwing when no provider is configured, so callers must
            // check the result.
            return null;
        }
        return new Tokenization(tokenProvider);
    }

    private TokenProvider getProvider(String prefix) {
        // Looks up or creates the provider through the registry, using the provider name and class
        // key templates for the given prefix.
        return getRegistry().getOrCreate(
                TokenizationCfgKeys.PROVIDER_CFG_KEY,
                TokenizationCfgKeys.PROVIDER_CLASS,
                prefix,
                getProperties());
    }
}
