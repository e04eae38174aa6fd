package io.confluent.encryption.common.encoding.fields.protobufs.internal;

import com.google.protobuf.Message;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.common.commands.Command;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;

/**
 * Interface that represents an entity in a protocol message.
 */
public interface ProtocolEntity {

  /**
   * Execute command map against the list of field.
   *
   * @param cmd command map
   * @param executionContext the encoding execution context
   * @return new protocol message
   */
  Message execute(Command<ObjectWrapper<Object>> cmd, EncodingExecutionContext executionContext);

}
