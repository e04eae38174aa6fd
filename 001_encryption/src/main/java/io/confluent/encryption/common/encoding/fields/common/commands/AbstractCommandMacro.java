/*
 * Composite command that runs a list of commands in order on one shared element.
 */
package io.confluent.encryption.common.encoding.fields.common.commands;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import java.util.List;

public class AbstractCommandMacro<T, C extends Command<T>> implements Command<T> {

  private final List<C> commands;

  public AbstractCommandMacro(List<C> commands) {
    this.commands = commands;
  }

  @Override
  public T execute(T elementToProcess, EncodingExecutionContext executionContext) {
    // Each sub-command's return value is ignored and the original element is returned, so every
    // effect has to be made on that element in place.
    commands.forEach(command -> command.execute(elementToProcess, executionContext));
    return elementToProcess;
  }

}
