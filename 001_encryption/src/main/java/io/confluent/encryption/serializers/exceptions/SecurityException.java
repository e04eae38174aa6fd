/*
 * Checked exception extending Throwable directly; it carries only a reason message.
 */
package io.confluent.encryption.serializers.exceptions;

public class SecurityException extends Throwable {
  public SecurityException(String reason) {
    super(reason);
  }
}
