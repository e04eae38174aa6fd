/*
 * Selects, at every nesting depth, the non-message fields whose JSON name equals the expression,
 * and builds the entity tree for them. Every set message field is descended into, element by
 * element for lists, whether or not anything below it matches, so each nested message is rebuilt
 * from its own builder.
 */
package io.confluent.encryption.common.encoding.fields.protobufs.internal;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import io.confluent.encryption.common.encoding.fields.protobufs.internal.Entities.ProtobufField;
import io.confluent.encryption.common.encoding.fields.protobufs.internal.Entities.ProtobufObject;
import io.confluent.encryption.common.encoding.fields.protobufs.internal.Entities.ProtobufObjectList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class RecursiveFieldProvider implements ProtobufFieldProvider {
  
  private final String expression;

  public RecursiveFieldProvider(String expression) {
    // The first two characters are dropped and the rest is the name to match; a one-character
    // expression throws StringIndexOutOfBoundsException.
    this.expression = expression.substring(2);
  }

  @Override
  public ProtobufObject getFields(Message message) {
    List<ProtocolEntity> fields = new ArrayList<>();
    Message.Builder builder = message.toBuilder();
    Map<Descriptors.FieldDescriptor, Object> fieldDescriptors = builder.getAllFields();
    fieldDescriptors.forEach(
        (descriptor, value) -> {
          Descriptors.FieldDescriptor.JavaType javaType = descriptor.getJavaType();
          if (javaType == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
            if (value instanceof List) {
              List<ProtobufObject> objectFields = new ArrayList<>();
              getFields(objectFields,(List<Message>) value);
              fields.add(new ProtobufObjectList(builder, descriptor, objectFields));
            } else if (value instanceof Message) {
              ProtobufObject nested = getFields((Message) value);
              fields.add(new ProtobufField(builder, descriptor, nested));
            }
            return;
          }
          // Matching happens at every level: with the name city, both a top-level city and
          // address.city reach the command.
          if (!descriptor.getJsonName().equals(expression)) {
            return;
          }
          fields.add(new ProtobufField(builder, descriptor, value));
        }
    );
    return new ProtobufObject(builder, null, fields);
  }

  private void getFields(List<ProtobufObject> fields, Collection<Message> messages) {
    messages.forEach(
        msg -> {
          ProtobufObject protobufObject = getFields(msg);
          // Unlike the path provider, every element is kept, so the rebuilt list has the original
          // count and order.
          fields.add(protobufObject);
        }
    );
  }

}
