/*
 * Reads JSON bytes through Kafka's JsonConverter, then decrypts fields in the resulting Connect
 * value. configure must run first to create a JSONPojoFieldDecryptionDecoder from the stored
 * registry client, which may be null. processDecoding keeps the schema the converter produced and
 * replaces only the value.
 */
package io.confluent.encryption.connect.json;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.json.pojo.JSONPojoFieldDecryptionDecoder;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.Map;

import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.json.JsonConverter;

public class JSONPojoDecoder extends AbstractDecoder<byte[], SchemaAndValue> {

  /**
   * Used as given; this class never configures it.
   */
  private final JsonConverter jsonConverter;
  private final SchemaRegistryClient registryClient;
  private JSONPojoFieldDecryptionDecoder decoder;

  public JSONPojoDecoder(JsonConverter jsonConverter,
                         SchemaRegistryClient registryClient) {
    this.jsonConverter = jsonConverter;
    this.registryClient = registryClient;
  }

  public void configure(Map<String, ?> map) {
    this.decoder = new JSONPojoFieldDecryptionDecoder(registryClient);
    this.decoder.configure(map);
  }

  @Override
  protected SchemaAndValue processDecoding(byte[] dataToDecode, EncodingExecutionContext executionContext) {
    // Topic and headers come from the execution context, so the converter sees the same record
    // metadata as the caller.
    SchemaAndValue schemaAndValue = jsonConverter.toConnectData(executionContext.getTopic(),
        executionContext.getHeaders(), dataToDecode);
    // Only the value goes through decryption; the schema from the converter is reused unchanged.
    Object decodedValue = decoder.decode(schemaAndValue.value(), executionContext);
    return new SchemaAndValue(schemaAndValue.schema(), decodedValue);
  }
}
