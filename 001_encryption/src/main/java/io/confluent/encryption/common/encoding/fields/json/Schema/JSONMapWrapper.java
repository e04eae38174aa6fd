/*
 * Gives field access to a JSON record held as a Map, using field ids as map keys, and copies the
 * record through a JSON round trip.
 */
package io.confluent.encryption.common.encoding.fields.json.Schema;

import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.Map;

public class JSONMapWrapper<T> implements ObjectWrapper<T> {
  private final T record;
  private final Map mapRecord;

  @Override
  public T getRecord() {
    return this.record;
  }

  /**
   * The record must be a Map, otherwise the cast throws ClassCastException.
   */
  public JSONMapWrapper(T record) {
    this.record = record;
    this.mapRecord = (Map)record;
  }

  @Override
  public Object get(Object fieldId) {
    // A missing key and a key mapped to null both yield null.
    return mapRecord.containsKey(fieldId)
        ? mapRecord.get(fieldId)
        : null;
  }

  @Override
  public void put(Object fieldId, Object value) {
    mapRecord.put(fieldId, value);
  }

  @Override
  public ObjectWrapper<T> copy(ParsedSchema schema) {
    // The round trip produces a separate object, so puts on the copy leave the original record
    // untouched.
    return new JSONMapWrapper<>(JSONObjectUtils.copy(record));
  }

  @Override
  public String getTypeName() {
    // Gives the runtime class name, such as java.util.HashMap, not a schema name.
    return this.record.getClass().getTypeName();
  }

}
