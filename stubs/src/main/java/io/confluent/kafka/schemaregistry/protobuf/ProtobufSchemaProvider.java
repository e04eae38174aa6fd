/* Stand-in for the maker's ProtobufSchemaProvider, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.protobuf;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;

public class ProtobufSchemaProvider implements SchemaProvider {

  @Override
  public String schemaType() {
    return "PROTOBUF";
  }

  @Override
  public ParsedSchema parseSchema(String schemaString) {
    return new ProtobufSchema(schemaString);
  }
}
