/*
 * Turns a message into the ProtobufObject tree that a command is later executed against.
 */
package io.confluent.encryption.common.encoding.fields.protobufs.internal;

import com.google.protobuf.Message;

import io.confluent.encryption.common.encoding.fields.protobufs.internal.Entities.ProtobufObject;

public interface ProtobufFieldProvider {
  ProtobufObject getFields(Message message);
}
