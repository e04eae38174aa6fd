/*
 * Processes a list-typed field by running its elements through nested field commands and
 * collecting the results into a new list. With a single nested command every non-null element goes
 * to it; with several, each element goes to the first command that accepts the element's runtime
 * type. Nulls and unmatched elements are copied unchanged, and results that come back as an
 * ObjectWrapper are unwrapped with getRecord.
 */
package io.confluent.encryption.common.encoding.fields.common.commands.impl;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.commands.AbstractFieldCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Field command for list type to delegate handling of its members to some other field command.
 * @param <T> The type of field rule.
 */
public class ListCommand<T> extends AbstractFieldCommand<T> {

  private final List<AbstractFieldCommand<T>> nestedCommands;

  public ListCommand(SecuredSchema.Field field, List<AbstractFieldCommand<T>> nestedCommands) {
    super(field);
    Objects.requireNonNull(nestedCommands);
    this.nestedCommands = nestedCommands;
  }

  @Override
  public Object processValue(Object value, EncodingExecutionContext executionContext) {
    List<Object> values = (List<Object>)value;
    List<Object> processedValues = new ArrayList<>();
    // One command is applied without any type check; zero commands fall through to the loop below,
    // which then keeps every element as it is.
    if (nestedCommands.size() == 1) {
      AbstractFieldCommand<T> nestedCommand = nestedCommands.get(0);
      values.forEach(v -> processValue(executionContext, processedValues, nestedCommand, v));
    } else {
      for (Object v : values) {
        // The size is recorded so the check below can tell whether a command added a result. For
        // example, with [x] and no command that matches, the size stays 0, so x is appended
        // unchanged.
        int size = processedValues.size();
        for (AbstractFieldCommand<T> nestedCommand : nestedCommands) {
          if (v != null && nestedCommand.CanHandleObjectOfType(v, v.getClass())) {
            processValue(executionContext, processedValues, nestedCommand, v);
            break;
          }
        }
        if (processedValues.size() == size) {
          // No nested command handles this element, it is kept as it is
          processedValues.add(v);
        }
      }
    }
    return processedValues;
  }

  private void processValue (EncodingExecutionContext executionContext, List<Object> processedValues, AbstractFieldCommand<T> nestedCommand, Object v) {
    Object processedValue = v == null ? null : nestedCommand.processValue(v, executionContext);
    processedValues
        .add(processedValue instanceof ObjectWrapper ? ((ObjectWrapper) processedValue).getRecord()
            : processedValue);
  }
}
