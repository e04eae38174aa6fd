/*
 * Converts between Kafka Connect data and JSON Schema bytes, with every conversion run inside an
 * encoding execution context built from the topic, the headers, the key or value flag and the
 * encryption stack. The encoder and decoder share one registry client. configure must run before
 * any conversion, because it creates both of them and records whether this instance handles record
 * keys.
 */
package io.confluent.encryption.connect.json;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.storage.Converter;

public class JSONSchemaConverter implements Converter {

  private final EncryptionStack stack;
  private final SchemaRegistryClient registryClient;
  private JSONDecoder decoder;
  private JSONEncoder encoder;
  private boolean isKeyConverter;

  public JSONSchemaConverter(final EncryptionStack stack,
                             final SchemaRegistryClient registryClient) {
    this.stack = stack;
    this.registryClient = registryClient;
  }

  @Override
  public void configure(final Map<String, ?> map, final boolean isKey) {
    // The decoder and encoder are rebuilt on each configure call, so configuring again replaces
    // both of them.
    this.decoder = new JSONDecoder(registryClient, isKey);
    this.decoder.configure(map);
    this.encoder = new JSONEncoder(registryClient, isKey);
    this.encoder.configure(map);
    this.isKeyConverter = isKey;
  }

  @Override
  public byte[] fromConnectData(final String topic, final Schema schema, final Object value) {
    // A call without headers passes null headers to the four-argument form, so only one encoding
    // path exists.
    return fromConnectData(topic, null, schema, value);
  }

  @Override
  public byte[] fromConnectData(final String topic, final Headers headers,
                                final Schema schema, final Object value) {
    // The same key or value flag set in configure goes to the context on every call.
    return EncodingExecutionContext.executeInContext(topic, headers, value, isKeyConverter, stack,
        executionContext -> encoder.encode(value, schema, executionContext));
  }

  @Override
  public SchemaAndValue toConnectData(final String topic, final Headers headers,
                                      final byte[] value) {
    return EncodingExecutionContext.executeInContext(topic, headers, value, isKeyConverter, stack,
        executionContext -> decoder.decode(value, executionContext));
  }

  public SchemaAndValue toConnectData(final String topic, final byte[] value) {
    return toConnectData(topic, null, value);
  }

}
