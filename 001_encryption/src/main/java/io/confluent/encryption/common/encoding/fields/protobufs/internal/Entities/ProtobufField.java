/*
 * Applies a command to the value of one protobuf field and writes the result back into the owning
 * message builder. Lists and maps are handled element by element, a nested ProtobufObject is
 * executed and built first, and any other value is passed to the command through a one-value
 * wrapper.
 */
package io.confluent.encryption.common.encoding.fields.protobufs.internal.Entities;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.common.commands.Command;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.encoding.fields.protobufs.internal.AbstractProtobufEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A field specified in the protocol message.
 *
 * A field can represent a primitive type (string, bool, int, float, double, ...), a list of
 * primitive types, a map or another ProtobufObject object.
 */
public class ProtobufField extends AbstractProtobufEntity<Object> {

  public ProtobufField(
      Message.Builder messageBuilder,
      Descriptors.FieldDescriptor descriptor,
      Object value) {
    super(value, descriptor, messageBuilder);
  }

  @Override
  public Message execute(
      Command<ObjectWrapper<Object>> cmd,
      EncodingExecutionContext executionContext) {
    Object valueToSet;
    // Each element gets its own wrapper; the command reads and replaces that single value, and the
    // new list keeps the original element order.
    if ((value instanceof Collection)) {
      List<Object> values = new ArrayList<>();
      ((Collection<Object>) value).forEach(
          v -> {
            ProtobufObjectWrapper wrapper = new ProtobufObjectWrapper(v);
            cmd.execute(wrapper, executionContext);
            values.add(wrapper.getValue());
          }
      );
      valueToSet = values;
    } else if (value instanceof Map) {
      Map<Object, Object> values = new HashMap<>();
      ((Map<Object, Object>) value).forEach(
          (k, v) -> {
            ProtobufObjectWrapper wrapper = new ProtobufObjectWrapper(v);
            cmd.execute(wrapper, executionContext);
            values.put(k, wrapper.getValue());
          }
      );
      valueToSet = values;
    } else if (value instanceof ProtobufObject) {
      valueToSet = ((ProtobufObject) value).execute(cmd, executionContext);
    } else {
      ProtobufObjectWrapper wrapper = new ProtobufObjectWrapper(value);
      cmd.execute(wrapper, executionContext);
      valueToSet = wrapper.getValue();
    }
    // Replaces the field on the shared builder, where the parent ProtobufObject's build picks it
    // up; the method returns null because callers read only the builder.
    messageBuilder.setField(descriptor, valueToSet);
    return null;
  }
}
