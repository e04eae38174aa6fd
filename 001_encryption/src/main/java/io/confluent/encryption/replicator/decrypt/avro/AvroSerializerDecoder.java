/*
 * Last stage of the Avro decode chain: it serializes the object handed on by the deserializing
 * stage back into bytes for the same topic and headers. It acts as a key or value serializer
 * according to the flag given at construction.
 */
package io.confluent.encryption.replicator.decrypt.avro;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.kafka.serializers.KafkaAvroSerializer;

import java.util.Map;

public class AvroSerializerDecoder extends AbstractDecoder<Object, byte[]> {
  private final boolean isKeyDecoder;
  private final KafkaAvroSerializer serializer = new KafkaAvroSerializer();

  public AvroSerializerDecoder(boolean isKeyDecoder) {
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
