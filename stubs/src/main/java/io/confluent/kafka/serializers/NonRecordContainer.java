/* Stand-in for the maker's NonRecordContainer, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers;

import java.util.Objects;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;

/**
 * An Avro value that is not a record (a primitive, array or map) with its schema.
 */
public class NonRecordContainer implements GenericContainer {

  private final Schema schema;
  private final Object value;

  public NonRecordContainer(Schema schema, Object value) {
    this.schema = Objects.requireNonNull(schema);
    this.value = value;
  }

  @Override
  public Schema getSchema() {
    return schema;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof NonRecordContainer && schema.equals(((NonRecordContainer) o).schema)
        && Objects.equals(value, ((NonRecordContainer) o).value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(schema, value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
