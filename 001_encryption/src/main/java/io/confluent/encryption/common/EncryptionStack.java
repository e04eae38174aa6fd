/*
 * Builds, from one configuration map and an optional prefix, the encryption, then the tokenization
 * that takes that encryption as input, then the name resolvers. It exposes them together with the
 * registry and a cipher cache shared across the JVM. The constructor's order matters because
 * tokenization is handed the already-built encryption.
 */
package io.confluent.encryption.common;

import io.confluent.encryption.common.configuration.ScopeRegistry;
import io.confluent.encryption.common.crypto.Encryption;
import io.confluent.encryption.common.crypto.EncryptionBuilder;
import io.confluent.encryption.common.dynamic.NameResolvers;
import io.confluent.encryption.common.tokenization.Tokenization;
import io.confluent.encryption.common.tokenization.TokenizationBuilder;

import java.util.Map;

/**
 * What a serializer, deserializer or converter secures with, built from its configuration:
 * the encryption providers, the tokenization provider, the name resolvers and the shared registry.
 */
public class EncryptionStack {

    /**
     * Static, so every stack loaded by the same class loader hands out this one cache, and a
     * cipher stored through one stack is found through the others.
     */
    private static final GlobalCipherCache GLOBAL_CIPHER_CACHE = new GlobalCipherCache();

    private final Encryption encryption;
    private final Tokenization tokenization;
    private final NameResolvers nameResolvers;

    public EncryptionStack(Map<String, ?> configs) {
        this(configs, null);
    }

    public EncryptionStack(Map<String, ?> configs, String prefix) {
        this.encryption = EncryptionBuilder.newBuilder().withProperties(configs).withPrefix(prefix).build();
        this.tokenization = TokenizationBuilder.newBuilder()
            .withEncryption(encryption)
            .withProperties(configs)
            .withPrefix(prefix)
            .build();
        this.nameResolvers = new NameResolvers(configs);
    }

    public Encryption getEncryption() {
        return encryption;
    }

    /**
     * Delegates to the encryption, so the stack has exactly the registry that the encryption
     * builder supplied.
     */
    public ScopeRegistry getRegistry() {
        return encryption.getRegistry();
    }

    public Tokenization getTokenization() {
        return tokenization;
    }

    public NameResolvers getNameResolvers() {
        return nameResolvers;
    }

    public GlobalCipherCache getGlobalCipherCache() {
        return GLOBAL_CIPHER_CACHE;
    }
}
