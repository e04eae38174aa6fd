/*
 * Processes an embedded object in the same way as ObjectCommand: it wraps the value the same way
 * and skips Avro records of another schema. Unlike ObjectCommand, it holds its sub-command list
 * only through a weak reference. When that list has been garbage collected or is empty, the value
 * comes back unchanged. Nested ObjectCommands among the sub-commands run against this same wrapper
 * through their overload instead of execute.
 */
package io.confluent.encryption.common.encoding.fields.common.commands.impl;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.avro.GenericRecordWrapper;
import io.confluent.encryption.common.encoding.fields.avro.ReflectionWrapper;
import io.confluent.encryption.common.encoding.fields.common.commands.AbstractFieldCommand;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

import org.apache.avro.generic.GenericRecord;

/**
 * Field command for embedded object type to delegate handling of its fields to some other field command.
 * In this case the sub-commands are held only through a weak reference.
 *
 * @param <T> The type of field rule.
 */
public class ObjectReferenceCommand<T> extends AbstractFieldCommand<T> {

  private final String typeName;
  /**
   * The list survives only while something else keeps a strong reference to it; this command alone
   * does not keep it alive.
   */
  private final WeakReference<List<AbstractFieldCommand<T>>> subCommands;

  public ObjectReferenceCommand(String typeName, SecuredSchema.Field field, List<AbstractFieldCommand<T>> subCommands) {
    super(field);
    Objects.requireNonNull(subCommands);
    this.typeName = typeName;
    this.subCommands = new WeakReference<>(subCommands);
  }

  @Override
  public boolean CanHandleObjectOfType(Object objectInstance, Type objectType) {
    if (objectInstance instanceof GenericRecord) {
      return typeName.equals(((GenericRecord) objectInstance).getSchema().getFullName());
    }
    return objectType.getTypeName().equals(typeName);
  }

  @Override
  public Object processValue(Object value, EncodingExecutionContext executionContext) {
    ObjectWrapper<T> record;
    if (value instanceof ObjectWrapper) {
      record = (ObjectWrapper<T>) value;
    } else if (value instanceof GenericRecord) {
      record = (ObjectWrapper<T>) new GenericRecordWrapper<>((GenericRecord) value);
      if (!record.getTypeName().equals(typeName)) {
        return value;
      }
    } else {
      record = (ObjectWrapper<T>) new ReflectionWrapper<>(value);
    }
    // The list is fetched once into a local so it cannot be collected between the null check and
    // the loop.
    List<AbstractFieldCommand<T>> commands = subCommands.get();
    if (commands == null || commands.isEmpty()) {
      return value;
    }
    for (AbstractFieldCommand<T> cmd: commands) {
      // An ObjectCommand here is given the parent wrapper itself, so its sub-commands read and
      // write fields of this same record.
      if (cmd instanceof ObjectCommand) {
        ((ObjectCommand<T>) cmd).processValue(record, executionContext);
      } else {
        cmd.execute(record, executionContext);
      }
    }
    return value;
  }
}
