/*
 * Base for commands that rewrite one named entry of a wrapped record. It reads the value, lets a
 * subclass transform it through processValue, and writes the result back under the same name.
 */
package io.confluent.encryption.common.encoding.fields.common.commands;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.SecuredSchema.Field;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;

import java.lang.reflect.Type;
import java.util.Objects;

public abstract class AbstractFieldCommand<T> implements Command<ObjectWrapper<T>> {

  private final Field field;

  public Field getField() {
    return field;
  }

  public boolean CanHandleObjectOfType(Object objectInstance, Type objectType) {
    return true;
  }

  protected AbstractFieldCommand(Field field) {
    Objects.requireNonNull(field);
    this.field = field;
  }

  @Override
  public ObjectWrapper<T> execute(ObjectWrapper<T> record,
      EncodingExecutionContext executionContext) {
    // The two-argument form uses the bound field's name; the overload below accepts any key object
    // instead.
    return execute(record, field.getName(), executionContext);
  }

  public ObjectWrapper<T> execute(ObjectWrapper<T> record, Object fieldName,
      EncodingExecutionContext executionContext) {
    Objects.requireNonNull(record);
    Object value = record.get(fieldName);
    // A missing or null value leaves the record unchanged, so processValue is never called with
    // null.
    if (value == null) {
      // Nothing to do
      return record;
    }

    record.put(fieldName, processValue(value, executionContext));
    return record;
  }

  public abstract Object processValue(Object value, EncodingExecutionContext context);
}
