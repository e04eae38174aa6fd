/* Stand-in for the maker's SchemaMetadata, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.client;

/**
 * One version of a subject: the schema id, the version number, the schema type and string.
 */
public class SchemaMetadata {

  private final int id;
  private final int version;
  private final String schemaType;
  private final String schema;

  public SchemaMetadata(int id, int version, String schemaType, String schema) {
    this.id = id;
    this.version = version;
    this.schemaType = schemaType;
    this.schema = schema;
  }

  public int getId() {
    return id;
  }

  public int getVersion() {
    return version;
  }

  public String getSchemaType() {
    return schemaType;
  }

  public String getSchema() {
    return schema;
  }
}
