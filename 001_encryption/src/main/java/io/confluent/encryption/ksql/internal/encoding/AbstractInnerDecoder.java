/*
 * Turns raw message bytes into an object through a plain Kafka Deserializer that a subclass
 * supplies, with no field-level step after it. configure creates the deserializer and configures
 * it for key or value, and it must run before processDecoding. Topic and headers come from the
 * execution context.
 */
package io.confluent.encryption.ksql.internal.encoding;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;

public abstract class AbstractInnerDecoder extends AbstractDecoder<byte[], Object> {

  // Deserializes the retrieved message
  private Deserializer<Object> deserializer;
  private final boolean isKeyDecoder;

  protected AbstractInnerDecoder(boolean isKeyDecoder) {
    this.isKeyDecoder = isKeyDecoder;
  }

  @Override
  protected Object processDecoding(byte[] dataToDecode, EncodingExecutionContext executionContext) {
    return deserializer.deserialize(executionContext.getTopic(), executionContext.getHeaders(), dataToDecode);
  }

  @Override
  public void configure(final Map<String, ?> configs) {
    deserializer = getDeserializer();
    deserializer.configure(configs, isKeyDecoder);
  }

  protected abstract Deserializer<Object> getDeserializer();
}
