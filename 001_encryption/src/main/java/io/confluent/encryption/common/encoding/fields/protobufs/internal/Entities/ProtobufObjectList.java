/*
 * Handles a repeated message field: each element's ProtobufObject is executed and built, and the
 * resulting messages replace the whole field in the parent builder, in the same order.
 */
package io.confluent.encryption.common.encoding.fields.protobufs.internal.Entities;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.common.commands.Command;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.encoding.fields.protobufs.internal.AbstractProtobufEntity;

import java.util.ArrayList;
import java.util.List;

public class ProtobufObjectList extends AbstractProtobufEntity<List<ProtobufObject>> {
  public ProtobufObjectList(
      Message.Builder messageBuilder,
      Descriptors.FieldDescriptor fieldDescriptor,
      List<ProtobufObject> fieldList
  ) {
    super(fieldList, fieldDescriptor, messageBuilder);
  }

  @Override
  public Message execute(
      Command<ObjectWrapper<Object>> commandMap,
      EncodingExecutionContext executionContext
  ) {
    List<Message> values = new ArrayList<>();
    value.forEach(field -> {
      Message message = field.execute(commandMap, executionContext);
      values.add(message);
    });
    // setField on a repeated descriptor replaces all existing elements with this list; the method
    // returns null since the result lives in the builder.
    messageBuilder.setField(descriptor, values);
    return null;
  }

}
