/* Stand-in for the maker's SchemaMetadata, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.client;

/**
 * One version of a subject: the schema id, the version number, and the schema string.
 */
public class SchemaMetadata {

  private final int id;
  private final int version;
  private final String schema;

  public SchemaMetadata(int id, int version, String schema) {
    this.id = id;
    this.version = version;
    this.schema = schema;
  }

  public int getId() {
    return id;
  }

  public int getVersion() {
    return version;
  }

  public String getSchema() {
    return schema;
  }
}
