package io.confluent.encryption.common.encoding.fields.common.commands.impl;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.commands.AbstractFieldCommand;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Field command for map type to delegate handling of its values to some other field command.
 * @param <T> The type of field rule.
 */
public class MapCommand<T> extends AbstractFieldCommand<T> {

  private final AbstractFieldCommand<T> subCommand;

  public MapCommand(SecuredSchema.Field field, AbstractFieldCommand<T> subCommand) {
    super(field);
    Objects.requireNonNull(subCommand);
    this.subCommand = subCommand;
  }

  @Override
  public Object processValue(Object value, EncodingExecutionContext executionContext) {
    Map<Object, Object> map = (Map<Object, Object>) value;
    Map<Object, Object> processedMap = new HashMap<>();
    map.forEach((k, v) -> {
      Object processedValue = subCommand.processValue(v, executionContext);
      processedMap
          .put(k, processedValue instanceof ObjectWrapper ? ((ObjectWrapper) processedValue).getRecord()
              : processedValue);
    });
    return processedMap;
  }
}
