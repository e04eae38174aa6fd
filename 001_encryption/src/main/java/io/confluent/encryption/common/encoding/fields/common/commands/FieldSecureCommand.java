/*
 * Top-level command for the securing direction. It runs every per-field command on the wrapped
 * record in list order, then has the metadata provider write its metadata into the context's
 * headers for either the key side or the value side.
 */
package io.confluent.encryption.common.encoding.fields.common.commands;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataProvider;

import java.util.List;
import java.util.Map;

public class FieldSecureCommand<T>
    extends AbstractCommandMacro<ObjectWrapper<T>, AbstractFieldCommand<T>> {

  private final MetadataProvider metadataProvider;
  private final Map<String, List<AbstractFieldCommand<T>>> commandRegistry;

  public FieldSecureCommand(
      List<AbstractFieldCommand<T>> commands,
      MetadataProvider metadataProvider,
      Map<String, List<AbstractFieldCommand<T>>> commandRegistry) {
    super(commands);
    this.commandRegistry = commandRegistry;
    this.metadataProvider = metadataProvider;
  }

  @Override
  public ObjectWrapper<T> execute(
      ObjectWrapper<T> elementToProcess,
      EncodingExecutionContext executionContext) {
    // If any field command throws, the header write below does not happen.
    ObjectWrapper<T> wrapper = super.execute(elementToProcess, executionContext);

    // Store any metadata in the headers
    metadataProvider.toHeader(executionContext.getHeaders(), executionContext.isForKey());

    return wrapper;
  }

}
