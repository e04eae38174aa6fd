/*
 * Unchecked exception that carries the name of the absent configuration key, which also appears in
 * its message.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl.masking.exceptions;

/**
 * Exception for missing properties.
 */
public class MissingPropertyException extends RuntimeException {

  private final String propertyName;

  public MissingPropertyException(String propertyName) {
    super(String.format("Missing propeerty '%s'.", propertyName));
    this.propertyName = propertyName;
  }

  public String getPropertyName() {
    return propertyName;
  }
}
