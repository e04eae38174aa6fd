/*
 * Unchecked exception holding the field an operation was refused on; its message quotes it, e.g.
 * field "ssn" gives Unsupported operation on field 'ssn'.
 */
package io.confluent.encryption.serializers.exceptions;

public class NotSupportedException extends RuntimeException {
  private final String fieldName;

  public String getFieldName() {
    return fieldName;
  }

  public NotSupportedException(String fieldName) {
    super(String.format("Unsupported operation on field '%s'.", fieldName));
    this.fieldName = fieldName;
  }

}
