package io.confluent.encryption.common.encoding.fields.common.commands.impl;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.commands.AbstractFieldCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Field command for map type to delegate handling of its values to some other field command.
 * @param <T> The type of field rule.
 */
public class MapCommand<T> extends AbstractFieldCommand<T> {

  private final List<AbstractFieldCommand<T>> subCommands;

  public MapCommand(SecuredSchema.Field field, List<AbstractFieldCommand<T>> subCommands) {
    super(field);
    Objects.requireNonNull(subCommands);
    this.subCommands = subCommands;
  }

  @Override
  public Object processValue(Object value, EncodingExecutionContext executionContext) {
    Map<Object, Object> map = (Map<Object, Object>) value;
    // The result is a new HashMap, so the iteration order of the input map is not kept.
    Map<Object, Object> processedMap = new HashMap<>();
    map.forEach((k, v) -> {
      // As for lists, a value that no sub-command handles is kept as it is
      AbstractFieldCommand<T> subCommand = v == null ? null : subCommands.stream()
          .filter(cmd -> subCommands.size() == 1 || cmd.CanHandleObjectOfType(v, v.getClass()))
          .findFirst().orElse(null);
      // Null values, unmatched values and all values when the list is empty are put unchanged. A
      // single sub-command is used without a type check.
      Object processedValue = subCommand == null ? v : subCommand.processValue(v, executionContext);
      processedMap
          .put(k, processedValue instanceof ObjectWrapper ? ((ObjectWrapper) processedValue).getRecord()
              : processedValue);
    });
    return processedMap;
  }
}
