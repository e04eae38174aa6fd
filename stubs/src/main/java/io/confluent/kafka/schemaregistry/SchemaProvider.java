/* Stand-in for the maker's SchemaProvider, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry;

/**
 * Parses the schema strings of one schema type.
 */
public interface SchemaProvider {

  String schemaType();

  ParsedSchema parseSchema(String schemaString);
}
