/*
 * Checked exception extending Throwable directly; it carries only an error message.
 */
package io.confluent.encryption.serializers.exceptions;

public class TokenizationException extends Throwable {
  public TokenizationException(String errorMessage) {
    super(errorMessage);
  }
}
