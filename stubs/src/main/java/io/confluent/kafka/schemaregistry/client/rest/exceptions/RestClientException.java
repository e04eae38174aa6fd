/* Stand-in for the maker's RestClientException, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.client.rest.exceptions;

/**
 * A non-2xx answer of the Schema Registry, with the registry's error code in its message
 * (40401 subject, 40402 version, 40403 schema not found).
 */
public class RestClientException extends Exception {

  public RestClientException(String message, int errorCode) {
    super(message + "; error code: " + errorCode);
  }
}
