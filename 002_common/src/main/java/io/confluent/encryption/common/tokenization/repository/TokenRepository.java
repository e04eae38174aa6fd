package io.confluent.encryption.common.tokenization.repository;

import java.util.Map;

/**
 * Keeps token/value pairs for lookup in both directions: a value from its token and a token from
 * its value.
 */
public interface TokenRepository {
    /**
     * Add token value pair to token repository.
     * @param token token
     * @param value value to be tokenized
     * @param properties Properties to be stored with token and value.
     * @return request tokenized value
     */
    String putTokenValuePair(String token, String value, Map<String, Object> properties);

    /**
     * gets value for token from repository.
     * @param token
     * @param properties additional properties to be checked before returning the value.
     * @return value for given token
     */
    String getValueForToken(String token, Map<String, Object> properties);

    /**
     * gets token for value from repository.
     * @param value
     * @param properties
     * @return token for the given value
     */
    String getTokenForValue(String value, Map<String, Object> properties);
}
