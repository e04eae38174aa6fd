/* Stand-in for the maker's JsonSchemaData, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.connect.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.kafka.schemaregistry.json.JsonSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;

/**
 * Converts Connect schemas and data to JSON Schema and JSON trees and back, for the types the
 * project's converters pass: integers ({@code integer}) and floats ({@code number}) marked with
 * their {@code connect.type}, boolean, string, bytes (base64 {@code string} with
 * {@code connect.type: bytes}), arrays ({@code items}), string-keyed maps (an object with only
 * {@code additionalProperties}), structs (an object with {@code properties} in field order, titled
 * with the struct name) and optional schemas ({@code oneOf} null). {@link #toConnectSchema}
 * inverts {@link #fromConnectSchema}.
 */
public class JsonSchemaData {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
  private static final String CONNECT_TYPE = "connect.type";

  /**
   * The config is ignored and nothing is cached, unlike the library's JsonSchemaData, which takes
   * its settings from it.
   */
  public JsonSchemaData(JsonSchemaDataConfig config) {
  }

  public JsonSchema fromConnectSchema(Schema schema) {
    return schema == null ? null : new JsonSchema(schemaNode(schema));
  }

  public JsonNode fromConnectData(Schema schema, Object value) {
    if (value == null) {
      return NODES.nullNode();
    }
    switch (schema.type()) {
      case ARRAY:
        ArrayNode array = NODES.arrayNode();
        ((List<?>) value).forEach(item -> array.add(fromConnectData(schema.valueSchema(), item)));
        return array;
      case MAP:
        ObjectNode map = NODES.objectNode();
        ((Map<?, ?>) value).forEach((key, item) ->
            map.set(key.toString(), fromConnectData(schema.valueSchema(), item)));
        return map;
      case STRUCT:
        ObjectNode struct = NODES.objectNode();
        for (Field field : schema.fields()) {
          struct.set(field.name(), fromConnectData(field.schema(), ((Struct) value).get(field)));
        }
        return struct;
      default:
        // Numbers, booleans and strings as themselves, bytes as base64.
        return MAPPER.valueToTree(value);
    }
  }

  public Schema toConnectSchema(JsonSchema schema) {
    return schema == null ? null : connectSchema(schema.toJsonNode()).build();
  }

  public static Object toConnectData(Schema schema, JsonNode value) {
    if (value == null || value.isNull()) {
      return null;
    }
    switch (schema.type()) {
      case BOOLEAN:
        return value.booleanValue();
      case INT8:
        return (byte) value.intValue();
      case INT16:
        return (short) value.intValue();
      case INT32:
        return value.intValue();
      case INT64:
        return value.longValue();
      case FLOAT32:
        return value.floatValue();
      case FLOAT64:
        return value.doubleValue();
      case BYTES:
        try {
          return value.binaryValue();
        } catch (IOException e) {
          throw new DataException("Invalid base64 bytes", e);
        }
      case ARRAY:
        List<Object> items = new ArrayList<>();
        value.forEach(item -> items.add(toConnectData(schema.valueSchema(), item)));
        return items;
      case MAP:
        Map<String, Object> map = new LinkedHashMap<>();
        value.fields().forEachRemaining(entry ->
            map.put(entry.getKey(), toConnectData(schema.valueSchema(), entry.getValue())));
        return map;
      case STRUCT:
        Struct struct = new Struct(schema);
        for (Field field : schema.fields()) {
          struct.put(field, toConnectData(field.schema(), value.get(field.name())));
        }
        return struct;
      default:
        return value.asText();
    }
  }

  private static ObjectNode schemaNode(Schema schema) {
    // Defaults and names on non-struct schemas throw here. The library's JsonSchemaData converts
    // defaults and Connect logical types such as Decimal and Timestamp.
    if (schema.defaultValue() != null
        || schema.name() != null && schema.type() != Schema.Type.STRUCT) {
      throw new DataException("Unsupported Connect schema " + schema);
    }
    ObjectNode node;
    switch (schema.type()) {
      case BOOLEAN:
        node = type("boolean");
        break;
      case INT8:
      case INT16:
      case INT32:
      case INT64:
        node = type("integer").put(CONNECT_TYPE, schema.type().getName());
        break;
      case FLOAT32:
      case FLOAT64:
        node = type("number").put(CONNECT_TYPE, schema.type().getName());
        break;
      case STRING:
        node = type("string");
        break;
      case BYTES:
        node = type("string").put(CONNECT_TYPE, "bytes");
        break;
      case ARRAY:
        node = type("array").set("items", schemaNode(schema.valueSchema()));
        break;
      case MAP:
        // A non-string key throws here, whereas the library writes such a map as an array of
        // key/value objects.
        if (schema.keySchema().type() != Schema.Type.STRING) {
          throw new DataException("Unsupported map key schema " + schema.keySchema());
        }
        node = type("object").set("additionalProperties", schemaNode(schema.valueSchema()));
        break;
      default:
        node = type("object");
        if (schema.name() != null) {
          node.put("title", schema.name());
        }
        ObjectNode properties = node.putObject("properties");
        for (Field field : schema.fields()) {
          properties.set(field.name(), schemaNode(field.schema()));
        }
    }
    if (schema.isOptional()) {
      ObjectNode optional = NODES.objectNode();
      optional.putArray("oneOf").add(type("null")).add(node);
      return optional;
    }
    return node;
  }

  private static SchemaBuilder connectSchema(JsonNode node) {
    JsonNode oneOf = node.get("oneOf");
    if (oneOf != null && oneOf.size() == 2 && "null".equals(oneOf.get(0).path("type").asText())) {
      return connectSchema(oneOf.get(1)).optional();
    }
    String connectType = node.path(CONNECT_TYPE).asText();
    switch (node.path("type").asText()) {
      case "boolean":
        return SchemaBuilder.bool();
      case "integer":
        return connectType.isEmpty() ? SchemaBuilder.int64() : typed(connectType);
      case "number":
        return connectType.isEmpty() ? SchemaBuilder.float64() : typed(connectType);
      case "string":
        return connectType.isEmpty() ? SchemaBuilder.string() : typed(connectType);
      case "array":
        return SchemaBuilder.array(connectSchema(node.path("items")).build());
      case "object":
        if (node.has("properties")) {
          SchemaBuilder struct = SchemaBuilder.struct();
          if (node.has("title")) {
            struct.name(node.get("title").asText());
          }
          Iterator<Map.Entry<String, JsonNode>> fields = node.get("properties").fields();
          fields.forEachRemaining(field ->
              struct.field(field.getKey(), connectSchema(field.getValue()).build()));
          return struct;
        } else if (node.has("additionalProperties")) {
          return SchemaBuilder.map(Schema.STRING_SCHEMA,
              connectSchema(node.get("additionalProperties")).build());
        }
        // fall through
      default:
        throw new DataException("Unsupported JSON schema " + node);
    }
  }

  private static SchemaBuilder typed(String connectType) {
    return SchemaBuilder.type(Schema.Type.valueOf(connectType.toUpperCase(Locale.ROOT)));
  }

  private static ObjectNode type(String type) {
    return NODES.objectNode().put("type", type);
  }
}
