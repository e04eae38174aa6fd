/* Stand-in for the maker's JsonSchemaProvider, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.json;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;

public class JsonSchemaProvider implements SchemaProvider {

  @Override
  public String schemaType() {
    return "JSON";
  }

  @Override
  public ParsedSchema parseSchema(String schemaString) {
    return new JsonSchema(schemaString);
  }
}
