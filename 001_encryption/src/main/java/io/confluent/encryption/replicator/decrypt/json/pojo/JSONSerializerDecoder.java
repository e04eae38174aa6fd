/*
 * Last stage of the plain JSON decode chain: it writes the object from the deserializing stage
 * back to bytes with a Kafka JSON serializer. That serializer is set up for keys or values by the
 * constructor flag.
 */
package io.confluent.encryption.replicator.decrypt.json.pojo;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.kafka.serializers.KafkaJsonSerializer;

import java.util.Map;

public class JSONSerializerDecoder extends AbstractDecoder<Object, byte[]> {
  private final boolean isKeyDecoder;
  private final KafkaJsonSerializer<Object> serializer = new KafkaJsonSerializer<Object>();

  public JSONSerializerDecoder(boolean isKeyDecoder) {
    this.isKeyDecoder = isKeyDecoder;
  }

  @Override
  protected byte[] processDecoding(Object dataToDecode, EncodingExecutionContext executionContext) {
    // Topic and headers come from the shared execution context.
    return serializer.serialize(executionContext.getTopic(), executionContext.getHeaders(), dataToDecode);
  }

  @Override
  public void configure(Map<String, ?> map) {
    serializer.configure(map, isKeyDecoder);
  }
}
