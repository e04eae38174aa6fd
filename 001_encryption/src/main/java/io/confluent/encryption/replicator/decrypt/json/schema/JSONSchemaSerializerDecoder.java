/*
 * Last stage of the JSON Schema decode chain: it serializes the object handed on by the
 * deserializing stage back into bytes for the same topic and headers. It acts as a key or value
 * serializer according to the flag given at construction.
 */
package io.confluent.encryption.replicator.decrypt.json.schema;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaSerializer;

import java.util.Map;

public class JSONSchemaSerializerDecoder extends AbstractDecoder<Object, byte[]> {
  private final boolean isKeyDecoder;
  private final KafkaJsonSchemaSerializer<Object> serializer = new KafkaJsonSchemaSerializer<Object>();

  public JSONSchemaSerializerDecoder(boolean isKeyDecoder) {
    this.isKeyDecoder = isKeyDecoder;
  }

  @Override
  protected byte[] processDecoding(Object dataToDecode, EncodingExecutionContext executionContext) {
    return serializer.serialize(executionContext.getTopic(), executionContext.getHeaders(), dataToDecode);
  }

  @Override
  public void configure(Map<String, ?> map) {
    // Must run before any decode.
    serializer.configure(map, isKeyDecoder);
  }
}
