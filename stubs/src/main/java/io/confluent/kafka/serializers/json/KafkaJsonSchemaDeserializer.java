/* Stand-in for the maker's KafkaJsonSchemaDeserializer, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.json.JsonSchema;
import io.confluent.kafka.schemaregistry.json.JsonSchemaProvider;
import io.confluent.kafka.schemaregistry.json.jackson.Jackson;
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDe;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Reads what {@link KafkaJsonSchemaSerializer} writes into the class of {@code json.key.type} /
 * {@code json.value.type}: by default a LinkedHashMap, a List or a scalar; the JsonNode itself
 * when configured with a null type.
 */
public class KafkaJsonSchemaDeserializer<T> extends AbstractKafkaSchemaSerDe
    implements Deserializer<T> {

  private final ObjectMapper objectMapper = Jackson.newObjectMapper();
  private Class<T> type;

  public KafkaJsonSchemaDeserializer() {
  }

  public KafkaJsonSchemaDeserializer(SchemaRegistryClient client) {
    schemaRegistry = client;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void configure(Map<String, ?> props, boolean isKey) {
    KafkaJsonSchemaDeserializerConfig config = new KafkaJsonSchemaDeserializerConfig(props);
    this.isKey = isKey;
    configure(config, (Class<T>) config.getClass(isKey ? "json.key.type" : "json.value.type"));
  }

  protected void configure(KafkaJsonSchemaDeserializerConfig config, Class<T> type) {
    configureSerDe(config, new JsonSchemaProvider(), isKey);
    this.type = type;
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
        config.getBoolean("json.fail.unknown.properties"));
  }

  @Override
  @SuppressWarnings("unchecked")
  public T deserialize(String topic, byte[] bytes) {
    JsonSchemaAndValue schemaAndValue = deserializeWithSchemaAndVersion(topic, isKey, bytes);
    return schemaAndValue == null ? null : (T) schemaAndValue.getValue();
  }

  protected JsonSchemaAndValue deserializeWithSchemaAndVersion(
      String topic, boolean isKey, byte[] payload) {
    if (payload == null) {
      return null;
    }
    ByteBuffer buffer = ByteBuffer.wrap(payload);
    try {
      JsonSchema schema = (JsonSchema) readSchema(buffer);
      // The payload is parsed and converted without being checked against the fetched schema, and
      // this stub defines no json.fail.invalid.schema setting, unlike the library's deserializer,
      // which validates the JSON against the schema when that setting is true.
      JsonNode node = objectMapper.readTree(payload, buffer.position(), buffer.remaining());
      return new JsonSchemaAndValue(
          schema, type == null ? node : objectMapper.treeToValue(node, type));
    } catch (IOException | ClassCastException e) {
      throw new SerializationException("Error deserializing JSON message", e);
    }
  }
}
