/* Stand-in for the maker's RestClientException, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.client.rest.exceptions;

/**
 * A non-2xx answer of the Schema Registry: its HTTP status and the registry's error code
 * (40401 subject, 40402 version, 40403 schema not found).
 */
public class RestClientException extends Exception {

  private final int status;
  private final int errorCode;

  public RestClientException(String message, int status, int errorCode) {
    super(message + "; error code: " + errorCode);
    this.status = status;
    this.errorCode = errorCode;
  }

  public int getStatus() {
    return status;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
