package io.confluent.encryption.common.encoding.fields.common.commands.impl;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.collections.iterators.ArrayListIterator;

/**
 * Simple wrapper for encoding objects that provides the same get/put API
 * for different types of object such as AVRO's GenericRecord vs Java POJOs.
 * Avro's generic record has integer based accessors, whilst Java's POJOs would use
 * reflections.
 * Wrapper in this case hides the differences by using more common Object key.
 * @param <T> optional parse schema type
 */
public interface ObjectWrapper<T> extends Iterable<T> {

  /**
   * Returns the wrapped object, which list and map commands put back in place of the wrapper.
   */
  T getRecord();

  /**
   * Default implementation which uses {@link #get(Object)} to access with fieldName.
   */
  @Override
  default Iterator<T> iterator() {
    Collection<Object> fields = getAllFieldName();
    // Implementations that keep the default field-name list of null iterate over nothing.
    if (fields == null) {
      return new ArrayListIterator();
    } else {
      // Values are fetched through get lazily as the iterator advances.
      return fields.stream().map(fieldId -> (T) get(fieldId)).iterator();
    }
  }

  default Collection<Object> getAllFieldName() {
    return null;
  }

  /**
   * A field that is present but holds null counts as absent.
   */
  default boolean contains(Object fieldId) {
    return get(fieldId) != null;
  }

  Object get(Object fieldId);

  void put(Object fieldId, Object value);

  ObjectWrapper<T> copy(ParsedSchema schema);

  String getTypeName();
}
