/* Stand-in for the maker's JsonSchemaAndValue, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers.json;

import io.confluent.kafka.schemaregistry.json.JsonSchema;

/**
 * A deserialized JSON value with its writer schema.
 */
public class JsonSchemaAndValue {

  private final JsonSchema schema;
  private final Object value;

  public JsonSchemaAndValue(JsonSchema schema, Object value) {
    this.schema = schema;
    this.value = value;
  }

  public JsonSchema getSchema() {
    return schema;
  }

  public Object getValue() {
    return value;
  }
}
