/*
 * First stage of the Avro chain: turns schema-registry Avro bytes into the deserializer's
 * in-memory record, using the topic and headers from the execution context.
 */
package io.confluent.encryption.replicator.encrypt.avro;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.kafka.serializers.KafkaAvroDeserializer;

import java.util.Map;

//use KafkaAvroDeserializer to get Generic / Specific data types
public class AvroDeserializerEncoder extends AbstractEncoder<byte[], Object> {

  private final boolean isKeyEncode;
  private final KafkaAvroDeserializer deserializer = new KafkaAvroDeserializer();

  public AvroDeserializerEncoder(boolean isKeyEncode) {
    this.isKeyEncode = isKeyEncode;
  }

  @Override
  protected Object processEncoding(
      byte[] dataToEncode,
      EncodingExecutionContext executionContext
  ) {
    return deserializer.deserialize(
        executionContext.getTopic(),
        executionContext.getHeaders(),
        dataToEncode
    );
  }

  @Override
  public void configure(Map<String, ?> map) {
    // Must run before processEncoding; the key flag decides whether the deserializer is set up for
    // keys or for values.
    deserializer.configure(map, isKeyEncode);
  }
}
