/* Stand-in for the maker's ParsedSchema, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry;

/**
 * A schema as the registry stores it: its type ("AVRO", "JSON" or "PROTOBUF"), the string sent to
 * the registry and the parsed form of its library.
 */
public interface ParsedSchema {

  String schemaType();

  String canonicalString();

  Object rawSchema();
}
