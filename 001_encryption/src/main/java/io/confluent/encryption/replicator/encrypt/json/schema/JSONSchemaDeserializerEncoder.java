/*
 * Decodes JSON Schema framed bytes into a Java object with KafkaJsonSchemaDeserializer, passing
 * the context's topic and headers. The constructor's key flag decides, in configure, whether the
 * deserializer is set up for keys or for values.
 */
package io.confluent.encryption.replicator.encrypt.json.schema;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaDeserializer;

import java.util.Map;

public class JSONSchemaDeserializerEncoder extends AbstractEncoder<byte[], Object> {
  private final boolean isKeyEncode;
  private final KafkaJsonSchemaDeserializer<Object> deserializer
      = new KafkaJsonSchemaDeserializer<>();

  public JSONSchemaDeserializerEncoder(boolean isKeyEncode) {
    this.isKeyEncode = isKeyEncode;
  }

  @Override
  protected Object processEncoding(
      byte[] dataToEncode, EncodingExecutionContext executionContext) {
    // Relies on configure having been called before the first record.
    return deserializer.deserialize(
        executionContext.getTopic(),
        executionContext.getHeaders(),
        dataToEncode
    );
  }

  @Override
  public void configure(Map<String, ?> map) {
    deserializer.configure(map, isKeyEncode);
  }
}
