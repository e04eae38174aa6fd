/*
 * Unchecked exception with a fixed message, raised when an invalid magic value is found.
 */
package io.confluent.encryption.serializers.exceptions;

public class InvalidMagicException extends RuntimeException {
  public InvalidMagicException() {
    super("Invalid magic found.");
  }

}
