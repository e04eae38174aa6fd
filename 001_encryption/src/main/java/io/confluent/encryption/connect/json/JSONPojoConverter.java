/*
 * Kafka Connect Converter that pairs Kafka's JsonConverter with field-level encryption. configure
 * builds a single JsonConverter and hands it to both a JSONPojoDecoder and a JSONPojoEncoder,
 * together with a registry client when the config contains schema.registry.url. Each conversion
 * runs inside an execution context bound to topic, headers, value, key flag and EncryptionStack.
 * Writes go through the encoder's schema-taking encode method and reads go through the decoder.
 */
package io.confluent.encryption.connect.json;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.utils.SchemaRegistryUtils;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.storage.Converter;

public class JSONPojoConverter implements Converter {

  /**
   * Supplied at construction and passed into every execution context.
   */
  private final EncryptionStack stack;
  private JSONPojoDecoder decoder;
  private JSONPojoEncoder encoder;
  private boolean isKeyConverter;

  public JSONPojoConverter(EncryptionStack stack) {
    this.stack = stack;
  }

  @Override
  public void configure(Map<String, ?> map, boolean isKey) {
    // The registry client is optional: without schema.registry.url in the map both decoder and
    // encoder get null.
    SchemaRegistryClient schemaRegistryClient = map.containsKey("schema.registry.url")
        ? SchemaRegistryUtils.getSchemaRegistryClient(map) : null;
    // Configured here once with the key flag, so the decoder and encoder never configure it
    // themselves.
    JsonConverter converter = new JsonConverter();
    converter.configure(map, isKey);
    // The same base JsonConverter is shared by the decoder and the encoder
    decoder = new JSONPojoDecoder(converter, schemaRegistryClient);
    decoder.configure(map);
    encoder = new JSONPojoEncoder(converter, schemaRegistryClient);
    encoder.configure(map);
    isKeyConverter = isKey;
  }

  public byte[] fromConnectData(String topic, final Schema schema, final Object value) {
    return fromConnectData(topic, null, schema, value);
  }

  public byte[] fromConnectData(
      String topic, final Headers headers, final Schema schema, final Object value
  ) {
    // encode is called with the schema directly because JSONPojoEncoder's schema-less path throws.
    return EncodingExecutionContext.executeInContext(topic, headers, value, isKeyConverter, stack,
        executionContext -> encoder.encode(value, schema, executionContext));
  }

  public SchemaAndValue toConnectData(String topic, final Headers headers, final byte[] value) {
    // Decoding needs no schema argument; the JsonConverter inside the decoder supplies one.
    return EncodingExecutionContext.executeInContext(topic, headers, value, isKeyConverter, stack,
        executionContext -> decoder.decode(value, executionContext));
  }

  public SchemaAndValue toConnectData(String topic, byte[] value) {
    return toConnectData(topic, null, value);
  }
}
