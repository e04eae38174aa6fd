/* Stand-in for the maker's KafkaJsonSchemaSerializer, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.json.JsonSchema;
import io.confluent.kafka.schemaregistry.json.JsonSchemaProvider;
import io.confluent.kafka.schemaregistry.json.JsonSchemaUtils;
import io.confluent.kafka.schemaregistry.json.jackson.Jackson;
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDe;

import java.io.IOException;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Writes {@code 0x00}, schema id, UTF-8 JSON; the schema, derived from the record by
 * {@link JsonSchemaUtils#getSchema(Object)}, is registered under the record's subject.
 */
public class KafkaJsonSchemaSerializer<T> extends AbstractKafkaSchemaSerDe
    implements Serializer<T> {

  protected ObjectMapper objectMapper = Jackson.newObjectMapper();

  public KafkaJsonSchemaSerializer() {
  }

  public KafkaJsonSchemaSerializer(SchemaRegistryClient client) {
    schemaRegistry = client;
  }

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    configureSerDe(configs, new JsonSchemaProvider(), isKey);
  }

  @Override
  public byte[] serialize(String topic, T record) {
    if (record == null) {
      return null;
    }
    JsonSchema schema;
    try {
      schema = JsonSchemaUtils.getSchema(record);
    } catch (IOException e) {
      throw new SerializationException("Error serializing JSON message", e);
    }
    return serializeImpl(getSubjectName(topic, isKey, record, schema), record, schema);
  }

  protected byte[] serializeImpl(String subject, T object, JsonSchema schema) {
    return serializeWithHeader(subject, schema,
        out -> out.write(objectMapper.writeValueAsBytes(object)));
  }
}
