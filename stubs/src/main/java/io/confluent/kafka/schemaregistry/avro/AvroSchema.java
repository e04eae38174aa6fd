/* Stand-in for the maker's AvroSchema, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import org.apache.avro.Schema;

/**
 * An Avro schema. Its string is {@link Schema#toString()}, so custom properties such as
 * {@code configuration} and {@code classifications} reach the registry.
 */
public class AvroSchema implements ParsedSchema {

  private final Schema schema;
  private final String canonical;

  public AvroSchema(Schema schema) {
    this.schema = schema;
    this.canonical = schema.toString();
  }

  public AvroSchema(String schemaString) {
    // A parser rejects a named type it has seen before: one parser per schema.
    this.schema = new Schema.Parser().parse(schemaString);
    this.canonical = schemaString;
  }

  @Override
  public String schemaType() {
    return "AVRO";
  }

  @Override
  public String canonicalString() {
    return canonical;
  }

  @Override
  public Schema rawSchema() {
    return schema;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AvroSchema && canonical.equals(((AvroSchema) o).canonical);
  }

  @Override
  public int hashCode() {
    return canonical.hashCode();
  }

  @Override
  public String toString() {
    return canonical;
  }
}
