/*
 * Unchecked exception whose message is just the configuration name passed in.
 */
package io.confluent.encryption.common.exceptions;

public class MissingConfigurationException extends RuntimeException {
    public MissingConfigurationException(String configurationName) {
        super(configurationName);
    }
}
