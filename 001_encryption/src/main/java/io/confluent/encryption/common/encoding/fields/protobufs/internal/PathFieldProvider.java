/*
 * Selects the fields named by a slash-separated path and builds the entity tree for them. Each
 * segment is compared with the JSON names of the set fields at one nesting level; a matching
 * message field is descended into with the next segment, and a matching non-message field becomes
 * a leaf. Each message on the path gets its own builder, shared by the entities found in it.
 */
package io.confluent.encryption.common.encoding.fields.protobufs.internal;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import io.confluent.encryption.common.encoding.fields.protobufs.internal.Entities.ProtobufField;
import io.confluent.encryption.common.encoding.fields.protobufs.internal.Entities.ProtobufObject;
import io.confluent.encryption.common.encoding.fields.protobufs.internal.Entities.ProtobufObjectList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PathFieldProvider implements ProtobufFieldProvider {

  private final List<String> expressions = new ArrayList<>();

  /**
   * One leading slash is dropped before splitting, so "/user/name" and "user/name" both give
   * [user, name].
   */
  public PathFieldProvider(String expression) {
    if (expression.startsWith("/")) {
      expressions.addAll(Arrays.asList(expression.substring(1).split("/")));
    } else {
      expressions.addAll(Arrays.asList(expression.split("/")));
    }
  }

  @Override
  public ProtobufObject getFields(Message message) {
    return getFields(message, 0);
  }

  private ProtobufObject getFields(Message message, int idx) {
    if (idx >= expressions.size()) {
      return null;
    }
    String expression = expressions.get(idx);
    List<ProtocolEntity> fields = new ArrayList<>();
    Message.Builder builder = message.toBuilder();
    Map<Descriptors.FieldDescriptor, Object> fieldDescriptors = builder.getAllFields();
    fieldDescriptors.forEach(
        (descriptor, value) -> {
          // Only the segment at idx is compared, and against JSON names, so a field first_name is
          // matched by firstName.
          if (!descriptor.getJsonName().equals(expression)) {
            return;
          }
          Descriptors.FieldDescriptor.JavaType javaType = descriptor.getJavaType();
          if (javaType == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
            if (value instanceof List) {
              List<ProtobufObject> objectFields = new ArrayList<>();
              getFields(objectFields,(List<Message>) value, idx + 1);
              // Every element is searched with the same idx, so either all elements yield an
              // object or none does; none means the path ended at this list.
              if (objectFields.isEmpty()) {
                // As for a single message, nothing to process: the elements stay as they are
                return;
              }
              fields.add(new ProtobufObjectList(builder, descriptor, objectFields));
            } else if (value instanceof Message) {
              ProtobufObject nested = getFields((Message) value, idx + 1);
              if (nested == null) {
                return;
              }
              fields.add(new ProtobufField(builder, descriptor, nested));
            }
            return;
          }
          // A non-message match becomes a leaf even if segments remain: for "id/x", a scalar id is
          // still passed to the command.
          fields.add(new ProtobufField(builder, descriptor, value));
        }
    );
    return new ProtobufObject(builder, null, fields);
  }

  private void getFields(List<ProtobufObject> fields, Collection<Message> messages, int idx) {
      messages.forEach(msg -> {
        ProtobufObject protobufObject = getFields(msg, idx);
        if (protobufObject == null) {
          return;
        }
        fields.add(protobufObject);
      });
  }

}
