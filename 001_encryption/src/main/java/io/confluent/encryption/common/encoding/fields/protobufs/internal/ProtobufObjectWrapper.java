/*
 * Pairs a ProtobufObject with a message of the Wire library rather than com.google.protobuf; only
 * getRecord returns stored data, while get, copy and getTypeName return null and put has no
 * effect.
 */
package io.confluent.encryption.common.encoding.fields.protobufs.internal;

import com.squareup.wire.Message;

import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.encoding.fields.protobufs.internal.Entities.ProtobufObject;
import io.confluent.kafka.schemaregistry.ParsedSchema;

/**
 * ProtobufField names ProtobufObjectWrapper without an import, so it resolves to the Entities
 * class of that name, not this one.
 */
public class ProtobufObjectWrapper implements ObjectWrapper<Message> {
  private final Message message;
  private final ProtobufObject object;

  public ProtobufObjectWrapper(ProtobufObject object, Message message) {
    this.object = object;
    this.message = message;
  }

  @Override
  public Message getRecord() {
    return message;
  }

  @Override
  public Object get(Object fieldId) {
    return null;
  }

  @Override
  public void put(Object fieldId, Object value) {

  }

  @Override
  public ObjectWrapper<Message> copy(ParsedSchema schema) {
    return null;
  }

  @Override
  public String getTypeName() {
    return null;
  }

}
