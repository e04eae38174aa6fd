/*
 * Thin front over a required TokenProvider, with two paths each for turning values into tokens and
 * tokens back into values: plain and with a format. Every method first returns null or null-valued
 * inputs unchanged, so the provider never sees them. Otherwise it passes the value, field
 * properties and execution context straight to the provider. Only the formatted tokenising path
 * checks its format, and it rejects null or empty formats. getValue with a format passes its
 * format on unchecked.
 */
package io.confluent.encryption.common.tokenization;

import io.confluent.encryption.common.configuration.Builder;
import io.confluent.encryption.common.tokenization.tokenizer.TokenProvider;
import io.confluent.encryption.common.tokenization.tokenizer.types.Value;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@Builder(TokenizationBuilder.class)
public class Tokenization {

    private final TokenProvider tokenProvider;

    public TokenProvider getTokenProvider() {
        return tokenProvider;
    }

    public Tokenization(final TokenProvider tokenProvider) {
        // Failing at construction means the delegate methods need no null check of their own.
        Objects.requireNonNull(tokenProvider);
        this.tokenProvider = tokenProvider;
    }

    public Value getToken(Value valueToTokenize, Map<String, Object> fieldProperties,
                          TokenizationExecutionContext executionContext) {
        // A null reference and a Value that reports isNull() are both returned as they are, so a
        // null is never turned into a token.
        if (valueToTokenize == null || valueToTokenize.isNull()) {
            return valueToTokenize;
        }
        return this.tokenProvider.getToken(valueToTokenize, fieldProperties, executionContext);
    }

    /**
     * Generates tokens with format.
     * @throws IllegalArgumentException if the format is null or empty
     */
    public Value getFormattedToken(Value valueToTokenize, String format, Map<String, Object> fieldProperties,
                                   TokenizationExecutionContext executionContext)
            throws IllegalArgumentException {
        if (valueToTokenize == null || valueToTokenize.isNull()) {
            return valueToTokenize;
        }
        // This check comes after the null check, so a null value with an empty format returns
        // without throwing.
        if (StringUtils.isEmpty(format)) {
            throw new IllegalArgumentException("Format should not be empty or null.");
        }
        return this.tokenProvider.getToken(valueToTokenize, format, fieldProperties, executionContext);
    }

    public Value getValue(Value token, Map<String, Object> fieldProperties,
                          TokenizationExecutionContext executionContext) {
        if (token == null || token.isNull()) {
            return token;
        }
        // Reverse of getToken; the field properties and context should match those used when the
        // token was created.
        return this.tokenProvider.getValue(token, fieldProperties, executionContext);
    }

    /**
     * use for get value from format preserved tokens.
     */
    public Value getValue(Value token, String format, Map<String, Object> fieldProperties,
                          TokenizationExecutionContext executionContext) {
        // Unlike getFormattedToken, this path passes format on without checking whether it is
        // empty.
        if (token == null || token.isNull()) {
            return token;
        }
        return this.tokenProvider.getValue(token, format, fieldProperties, executionContext);
    }
}
