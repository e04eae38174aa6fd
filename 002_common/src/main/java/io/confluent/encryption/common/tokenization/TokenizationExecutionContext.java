/*
 * Context passed through each Tokenization call to the token provider; it exposes a scope
 * registry.
 */
package io.confluent.encryption.common.tokenization;

import io.confluent.encryption.common.configuration.ScopeRegistry;

public interface TokenizationExecutionContext {

    /**
     * @return tokenization scope registry
     */
    ScopeRegistry getRegistry();
}
