/* Stand-in for the maker's JsonSchema, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.io.UncheckedIOException;

import org.everit.json.schema.Schema;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;

/**
 * A JSON Schema: its tree, its text (the compact text of the tree unless built from a string, with
 * unknown keywords such as {@code title} and {@code connect.type} kept) and, loaded on first use,
 * its everit (draft 7) schema.
 */
public class JsonSchema implements ParsedSchema {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final JsonNode node;
  private final String canonical;
  private Schema schema;

  public JsonSchema(String schemaString) {
    try {
      this.node = MAPPER.readTree(schemaString);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException("Invalid JSON schema", e);
    }
    this.canonical = schemaString;
  }

  public JsonSchema(JsonNode schema) {
    this.node = schema;
    this.canonical = schema.toString();
  }

  public JsonNode toJsonNode() {
    return node;
  }

  @Override
  public String schemaType() {
    return "JSON";
  }

  @Override
  public String canonicalString() {
    return canonical;
  }

  @Override
  public synchronized Schema rawSchema() {
    if (schema == null) {
      schema = SchemaLoader.builder()
          .draftV7Support()
          .schemaJson(new JSONObject(canonical))
          .build()
          .load()
          .build();
    }
    return schema;
  }


  @Override
  public String toString() {
    return canonical;
  }
}
