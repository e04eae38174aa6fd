/*
 * Carries one field value through a command: get ignores the field id and returns the value, put
 * replaces it, and getValue gives the caller whatever value the command left.
 */
package io.confluent.encryption.common.encoding.fields.protobufs.internal.Entities;

import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;

public class ProtobufObjectWrapper implements ObjectWrapper<Object> {
  private Object value;

  public Object getValue() {
    return value;
  }

  public ProtobufObjectWrapper(Object value) {
    this.value = value;
  }

  @Override
  public Object getRecord() {
    return value;
  }

  @Override
  public Object get(Object fieldId) {
    return value;
  }

  @Override
  public void put(Object fieldId, Object value) {
    this.value = value;
  }

  /**
   * The copy holds the same value reference and ignores the schema.
   */
  @Override
  public ObjectWrapper<Object> copy(ParsedSchema schema) {
    return new ProtobufObjectWrapper(value);
  }

  @Override
  public String getTypeName() {
    return null;
  }
}
