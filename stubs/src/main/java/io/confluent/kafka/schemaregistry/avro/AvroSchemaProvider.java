/* Stand-in for the maker's AvroSchemaProvider, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;

public class AvroSchemaProvider implements SchemaProvider {

  @Override
  public String schemaType() {
    return "AVRO";
  }

  @Override
  public ParsedSchema parseSchema(String schemaString) {
    return new AvroSchema(schemaString);
  }
}
