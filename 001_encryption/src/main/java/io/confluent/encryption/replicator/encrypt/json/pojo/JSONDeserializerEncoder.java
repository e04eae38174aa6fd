/*
 * Turns raw record bytes into a Java object with the Kafka JSON deserializer, passing the topic
 * and headers from the execution context. The key flag given at construction decides, in
 * configure, whether the deserializer is set up for keys or for values.
 */
package io.confluent.encryption.replicator.encrypt.json.pojo;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.kafka.serializers.KafkaJsonDeserializer;

import java.util.Map;

public class JSONDeserializerEncoder extends AbstractEncoder<byte[], Object> {
  private final boolean isKeyEncode;
  /**
   * One deserializer per encoder, set up in configure and then reused for every record.
   */
  private final KafkaJsonDeserializer<Object> deserializer = new KafkaJsonDeserializer<>();

  public JSONDeserializerEncoder(boolean isKeyEncode) {
    this.isKeyEncode = isKeyEncode;
  }

  @Override
  protected Object processEncoding(
      byte[] dataToEncode, EncodingExecutionContext executionContext) {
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
