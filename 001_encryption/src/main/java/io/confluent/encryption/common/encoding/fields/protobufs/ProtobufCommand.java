/*
 * Applies one configured field operation to a protobuf Message. The constructor picks a field
 * provider from the metadata's field path, recursive when it starts with "//" and path-based
 * otherwise. It builds the field command with null schema objects. execute asks the provider for
 * the record's fields, runs the command on them and returns the resulting Message.
 */
package io.confluent.encryption.common.encoding.fields.protobufs;

import com.google.protobuf.Message;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.NullSecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.commands.AbstractFieldCommand;
import io.confluent.encryption.common.encoding.fields.common.commands.Command;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.SecuredCommandFactory;
import io.confluent.encryption.common.encoding.fields.common.metadata.Metadata;
import io.confluent.encryption.common.encoding.fields.protobufs.internal.Entities.ProtobufObject;
import io.confluent.encryption.common.encoding.fields.protobufs.internal.PathFieldProvider;
import io.confluent.encryption.common.encoding.fields.protobufs.internal.ProtobufFieldProvider;
import io.confluent.encryption.common.encoding.fields.protobufs.internal.RecursiveFieldProvider;

public class ProtobufCommand implements Command<Message> {

  private final AbstractFieldCommand<Object> command;
  private final ProtobufFieldProvider fieldProvider;

  public ProtobufCommand(Metadata metadata, boolean forEncoding) {
    String expression = metadata.getFieldPath();
    if (expression.startsWith("//")) {
      this.fieldProvider = new RecursiveFieldProvider(expression);
    } else {
      this.fieldProvider = new PathFieldProvider(expression);
    }
    // forEncoding is passed to the factory together with the metadata to pick the command it
    // builds.
    this.command = SecuredCommandFactory.getCommand(metadata, forEncoding,
                                                                  new NullSecuredSchema(),
                                                                  new NullSecuredSchema.NullSecuredField());
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public Message execute(Message record, EncodingExecutionContext executionContext) {
    ProtobufObject protobufObject = fieldProvider.getFields(record);
    // When the provider finds nothing for the path, the record is returned unchanged.
    if (protobufObject == null) {
      return record;
    }
    return protobufObject.execute(command, executionContext);
  }
}
