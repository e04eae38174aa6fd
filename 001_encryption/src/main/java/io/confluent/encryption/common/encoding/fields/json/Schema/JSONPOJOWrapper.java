/*
 * Reflection-based field access for JSON POJO records, with copying done by a JSON round trip.
 */
package io.confluent.encryption.common.encoding.fields.json.Schema;

import io.confluent.encryption.common.encoding.fields.avro.ReflectionWrapper;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;

public class JSONPOJOWrapper<T> extends ReflectionWrapper<T> {

  public JSONPOJOWrapper(T record) {
    super(record);
  }

  @Override
  public ObjectWrapper<T> copy(ParsedSchema schema) {
    // The record's class must serialize to JSON and read back into that same class.
    return new JSONPOJOWrapper<>(JSONObjectUtils.copy(getRecord()));
  }

}
