/*
 * Represents one property of a JSON object schema as a SecuredSchema field, pairing the property
 * name with a JSONSecuredSchema built from its subschema.
 */
package io.confluent.encryption.common.encoding.fields.json.Schema;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;

import java.util.Map;

import org.everit.json.schema.Schema;

public class JSONFieldSchema implements SecuredSchema.Field {

  private final String name;
  private final SecuredSchema schema;

  @Override
  public String getName() {
    return name;
  }

  @Override
  public SecuredSchema getSchema() {
    return schema;
  }

  /**
   * JSON fields carry no extra properties here, so null is returned.
   */
  @Override
  public Map<String, Object> getProperties() {
    return null;
  }

  /**
   * The subschema is wrapped right away, but a nested object's own fields are still built only
   * when asked for.
   */
  public JSONFieldSchema(String name, Schema schema) {
    this.name = name;
    this.schema = new JSONSecuredSchema(schema);
  }

}
