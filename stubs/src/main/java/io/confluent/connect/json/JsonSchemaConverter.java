/* Stand-in for the maker's JsonSchemaConverter, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.connect.json;

import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.kafka.schemaregistry.json.JsonSchema;
import io.confluent.kafka.serializers.json.JsonSchemaAndValue;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaDeserializer;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaDeserializerConfig;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaSerializer;

import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.storage.Converter;

/**
 * Connect data to and from the wire format of {@link KafkaJsonSchemaSerializer}, through
 * {@link JsonSchemaData}; the JSON schema written is the one derived from the Connect schema.
 */
public class JsonSchemaConverter implements Converter {

  private final Serializer serializer = new Serializer();
  private final Deserializer deserializer = new Deserializer();
  private JsonSchemaData jsonSchemaData;
  private boolean isKey;

  public JsonSchemaConverter() {
  }

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    this.isKey = isKey;
    serializer.configure(configs, isKey);
    deserializer.configure(configs, isKey);
    jsonSchemaData = new JsonSchemaData(new JsonSchemaDataConfig(configs));
  }

  @Override
  public byte[] fromConnectData(String topic, Schema schema, Object value) {
    if (value == null) {
      return null;
    }
    return serializer.serialize(topic, jsonSchemaData.fromConnectSchema(schema),
        jsonSchemaData.fromConnectData(schema, value));
  }

  @Override
  public SchemaAndValue toConnectData(String topic, byte[] value) {
    JsonSchemaAndValue schemaAndValue =
        deserializer.deserializeWithSchemaAndVersion(topic, isKey, value);
    if (schemaAndValue == null) {
      return SchemaAndValue.NULL;
    }
    Schema schema = jsonSchemaData.toConnectSchema(schemaAndValue.getSchema());
    return new SchemaAndValue(schema,
        JsonSchemaData.toConnectData(schema, (JsonNode) schemaAndValue.getValue()));
  }

  private static final class Serializer extends KafkaJsonSchemaSerializer<JsonNode> {

    byte[] serialize(String topic, JsonSchema schema, JsonNode value) {
      return serializeImpl(getSubjectName(topic, isKey, value, schema), value, schema);
    }
  }

  // Reads the JSON tree itself (a null type), as JsonSchemaData converts from it.
  private static final class Deserializer extends KafkaJsonSchemaDeserializer<Object> {

    @Override
    public void configure(Map<String, ?> props, boolean isKey) {
      this.isKey = isKey;
      configure(new KafkaJsonSchemaDeserializerConfig(props), null);
    }

    @Override
    protected JsonSchemaAndValue deserializeWithSchemaAndVersion(
        String topic, boolean isKey, byte[] payload) {
      return super.deserializeWithSchemaAndVersion(topic, isKey, payload);
    }
  }
}
