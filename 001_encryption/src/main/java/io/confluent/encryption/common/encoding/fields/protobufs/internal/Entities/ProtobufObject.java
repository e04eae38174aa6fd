/*
 * Groups the entities found in one message, all sharing that message's builder, runs the command
 * through each so they write into the builder, then builds the updated message.
 */
package io.confluent.encryption.common.encoding.fields.protobufs.internal.Entities;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.common.commands.Command;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.encoding.fields.protobufs.internal.AbstractProtobufEntity;
import io.confluent.encryption.common.encoding.fields.protobufs.internal.ProtocolEntity;

import java.util.List;

/**
 * A object contains a list of ProtobufField. This represents a message field in the protocol
 * buffer.
 */
public class ProtobufObject extends AbstractProtobufEntity<List<ProtocolEntity>> {

  public ProtobufObject(
      Message.Builder messageBuilder,
      Descriptors.FieldDescriptor fieldDescriptor,
      List<ProtocolEntity> fieldList) {
    super(fieldList, fieldDescriptor, messageBuilder);
  }

  @Override
  public Message execute(
      Command<ObjectWrapper<Object>> cmd,
      EncodingExecutionContext executionContext) {
    // Children must run before build, otherwise the returned message would not contain their
    // setField changes.
    value.forEach(field -> field.execute(cmd, executionContext));
    // The built message is what ProtobufField and ProtobufObjectList store as the field value in
    // the parent builder.
    return messageBuilder.build();
  }
}
