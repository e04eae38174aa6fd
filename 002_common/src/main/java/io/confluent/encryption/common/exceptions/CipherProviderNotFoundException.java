/*
 * Unchecked exception that keeps the provider name apart from the message, so callers can read it
 * through getProviderName.
 */
package io.confluent.encryption.common.exceptions;

public class CipherProviderNotFoundException extends RuntimeException {
    private final String providerName;

    public String getProviderName() {
        return providerName;
    }

    public CipherProviderNotFoundException(String providerName, String message) {
        super(message);
        this.providerName = providerName;
    }
}
