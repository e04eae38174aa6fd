/*
 * Adapts an everit JSON schema to the SecuredSchema model for the JSON field encoder and decoder.
 * The constructor unwraps combined and reference schemas to a concrete schema and classifies it
 * with getType. It builds the element schema for maps and arrays at once, while object fields are
 * created only when getFields is first called. Each field becomes a JSONFieldSchema that wraps its
 * own subschema in a new JSONSecuredSchema, so nested structures form a tree built on demand.
 */
package io.confluent.encryption.common.encoding.fields.json.Schema;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.everit.json.schema.ArraySchema;
import org.everit.json.schema.BooleanSchema;
import org.everit.json.schema.CombinedSchema;
import org.everit.json.schema.NullSchema;
import org.everit.json.schema.NumberSchema;
import org.everit.json.schema.ObjectSchema;
import org.everit.json.schema.ReferenceSchema;
import org.everit.json.schema.Schema;
import org.everit.json.schema.StringSchema;

public class JSONSecuredSchema implements SecuredSchema {
  private Schema jsonSchema;
  private Type type;

  private List<Field> fields;
  private JSONSecuredSchema valueType;

  private String fullname;

  @Override
  public String getFullName() {
      return fullname;
  }

  @Override
  public SecuredSchema getValueType() {
      return valueType;
  }

  @Override
  public List<SecuredSchema> getTypes() {
      // Not used for JSON schemas
    return null;
  }

  /**
   * Requires a parsed schema whose raw form is an everit Schema, otherwise the cast throws
   * ClassCastException.
   */
  public JSONSecuredSchema(ParsedSchema parsedSchema) {
    this((Schema) parsedSchema.rawSchema());
  }

  /**
   * Every branch sets jsonSchema and type, which the fullname step below relies on.
   */
  public JSONSecuredSchema(Schema schema) {
      if (schema instanceof CombinedSchema) {
        initFrom((CombinedSchema)schema);
      } else if(schema instanceof ReferenceSchema) {
        initFrom((ReferenceSchema)schema);
      } else if(schema instanceof ObjectSchema) {
          initFrom((ObjectSchema) schema);
      } else {
          this.jsonSchema = schema;
          this.type = getType(schema);
      }

      // The fields of an object are built on first use: a schema may refer to itself.
      if(type != Type.OBJECT) {
          setValueTypeIfNeeded();
      }

    String name = jsonSchema.getTitle();

    // Uses the schema title when present, else its location; a schema titled "Order" gets the
    // fullname "Order".
    fullname = StringUtils.isEmpty(name)?jsonSchema.getSchemaLocation():name;
  }

  /**
   * Only MAP and ARRAY have an element schema; for other types valueType keeps whatever value it
   * already had.
   */
  private void setValueTypeIfNeeded() {
      Schema elementType = null;
      if(this.type == Type.MAP) {
          // A map's values follow additionalProperties; when that is absent, elementType stays
          // null and no valueType is set.
          elementType = ((ObjectSchema) jsonSchema).getSchemaOfAdditionalProperties();
      } else if(this.type == Type.ARRAY) {
          // Uses the one schema shared by all items; when there is none, no valueType is set.
          elementType = ((ArraySchema) jsonSchema).getAllItemSchema();
      }

      if(elementType != null) {
          // A referenced element is unwrapped first, so valueType describes the referred schema
          // itself.
          if(elementType instanceof ReferenceSchema) {
              valueType = new JSONSecuredSchema(((ReferenceSchema)elementType).getReferredSchema());
          } else {
              valueType = new JSONSecuredSchema(elementType);
          }
      }
  }

  private void initFrom(ObjectSchema objectSchema) {
      this.jsonSchema = objectSchema;
      this.type = getType(objectSchema);
  }

  /**
   * Types this node by what the reference points to, and also records that target as valueType.
   */
  private void initFrom(ReferenceSchema schema) {
      this.valueType = new JSONSecuredSchema(schema.getReferredSchema());
      this.jsonSchema = schema.getReferredSchema();
      this.type = getType(schema.getReferredSchema());
  }

  /**
   * For anyOf [null, string] the node is treated as the string schema, so optional fields take
   * their non-null type.
   */
  private void initFrom(CombinedSchema schema) {
      this.jsonSchema = getFirstNoNullSchema(schema);
      this.type = getType(jsonSchema);

      setValueTypeIfNeeded();
  }

  @Override
  public Type getType() {
      return type;
  }

  @Override
  public List<Field> getFields() {
      // Built once and cached; for any type other than OBJECT the result stays null.
      if(fields == null && type == Type.OBJECT) {
          fields = getFields((ObjectSchema) jsonSchema);
      }
      return fields;
  }

  @Override
  public Field getField(String fieldName) {
      // Calls getFields first so the list is built before the search.
      if(getFields() == null) {
          return null;
      }

      // Linear scan that returns the first field with an exactly equal name, or null.
      return  fields.stream().filter(field -> {
          return field.getName().equals(fieldName);
      }).findFirst().orElse(null);
  }

  @Override
  public Map<String, Object> getProperties() {
      return null;
  }


  /**
   * Creates one JSONFieldSchema per declared property, in the order the property map yields them.
   */
  private List<Field> getFields(ObjectSchema schema) {
      return schema.getPropertySchemas().entrySet().stream()
              .map(entry -> {
                  return new JSONFieldSchema(entry.getKey(),entry.getValue());
              })
              .collect(Collectors.toList());
  }

  private Type getType(Schema schema) {
      if(schema instanceof ObjectSchema) {
          // An object schema with no declared properties, such as {"type":"object"}, is treated as
          // a MAP with arbitrary keys.
          return isAMap((ObjectSchema) schema)?Type.MAP:Type.OBJECT;
      } else if(schema instanceof BooleanSchema) {
          return Type.BOOLEAN;
      } else if(schema instanceof StringSchema) {
          return Type.STRING;
      } else if(schema instanceof ArraySchema) {
          return Type.ARRAY;
      } else if(schema instanceof NumberSchema) {
          return Type.INT; // all JSON numbers are mapped to INT
      }

      // Any other schema kind, such as an enum or const schema, falls through to NULL.
      return Type.NULL;
  }

  private boolean isAMap(ObjectSchema objectSchema) {
      return objectSchema.getPropertySchemas() == null ||
              objectSchema.getPropertySchemas().size() == 0;
  }
  /**
   * Returns the first subschema that is not a NullSchema, in the order getSubschemas gives, or
   * null if every subschema is a NullSchema.
   */
  private Schema getFirstNoNullSchema(CombinedSchema combinedSchema) {
      return combinedSchema.getSubschemas().stream()
              .filter(subSchema -> {
                  return !(subSchema instanceof NullSchema);
              })
              .findFirst()
              .orElse(null);
  }

}
