/*
 * Encrypts fields of a Connect value and writes it as JSON through Kafka's JsonConverter.
 * configure creates a JSONPojoFieldEncryptionEncoder from the stored registry client, which may be
 * null. Only encode with an explicit schema works; processEncoding always throws, so any call that
 * reaches it fails.
 */
package io.confluent.encryption.connect.json;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.json.pojo.JSONPojoFieldEncryptionEncoder;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.json.JsonConverter;

public class JSONPojoEncoder extends AbstractEncoder<Object, byte[]> {

  /**
   * Used as given; this class never configures it.
   */
  private final JsonConverter jsonConverter;
  private final SchemaRegistryClient schemaRegistryClient;
  private JSONPojoFieldEncryptionEncoder encoder;

  public JSONPojoEncoder(JsonConverter jsonConverter, SchemaRegistryClient schemaRegistryClient) {
    this.jsonConverter = jsonConverter;
    this.schemaRegistryClient = schemaRegistryClient;
  }

  /**
   * Requires configure to have run, since the field encoder is created there.
   */
  public byte[] encode(
      Object dataToEncode, Schema schema, EncodingExecutionContext executionContext
  ) {
    // Null data skips encryption but still goes through the converter, so the converter alone
    // decides how a null value is written.
    if (dataToEncode == null) {
      return jsonConverter.fromConnectData(executionContext.getTopic(),
          executionContext.getHeaders(), schema, null);
    } else {
      // The schema passed in describes the original value but is applied to the encrypted object
      // when converting to JSON.
      Object encodedObject = encoder.encode(dataToEncode, executionContext);
      return jsonConverter.fromConnectData(executionContext.getTopic(),
          executionContext.getHeaders(), schema, encodedObject);
    }
  }

  @Override
  protected byte[] processEncoding(Object dataToEncode,
                                   EncodingExecutionContext executionContext) {
    // Always throws, because the converter needs a schema that this signature cannot supply.
    throw new NotImplementedException("Encode should be called with a schema");
  }

  public void configure(Map<String, ?> map) {
    // Replaces any earlier field encoder, so calling configure again starts with a fresh one.
    this.encoder = new JSONPojoFieldEncryptionEncoder(this.schemaRegistryClient);
    this.encoder.configure(map);
  }
}
