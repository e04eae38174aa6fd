/*
 * A SecuredSchema for protobuf in which every accessor returns null: no name, type, value type,
 * member types, fields or properties.
 */
package io.confluent.encryption.common.encoding.fields.protobufs.internal;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;

import java.util.List;
import java.util.Map;

public class ProtobufSchema implements SecuredSchema {
  @Override
  public String getFullName() {
    return null;
  }

  @Override
  public SecuredSchema getValueType() {
    return null;
  }

  @Override
  public List<SecuredSchema> getTypes() {
    return null;
  }

  @Override
  public Type getType() {
    return null;
  }

  @Override
  public List<Field> getFields() {
    return null;
  }

  /**
   * Lookups by name also return null, whatever fieldName is given.
   */
  @Override
  public Field getField(String fieldName) {
    return null;
  }

  @Override
  public Map<String, Object> getProperties() {
    return null;
  }
}
