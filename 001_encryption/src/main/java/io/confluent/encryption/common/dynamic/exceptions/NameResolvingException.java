/*
 * Unchecked error raised when no resolver rule matches a topic name.
 */
package io.confluent.encryption.common.dynamic.exceptions;

public class NameResolvingException extends RuntimeException {

  public NameResolvingException() {
    super("Cannot resolve name.");
  }
}
