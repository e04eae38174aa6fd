/*
 * Serializes a DeserializedObject back to bytes through a Serializer that a subclass supplies. The
 * serializer is created and configured in configure, as key or value according to the constructor
 * flag, so configure must run before processEncoding. Topic and headers for each call come from
 * the execution context.
 */
package io.confluent.encryption.ksql.internal.decoding;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

public abstract class AbstractInnerEncoder extends AbstractEncoder<DeserializedObject<Object>, byte[]> {

  // Encodes a known, decoded object to the target format
  private Serializer<DeserializedObject<Object>> serializer;
  private final boolean isKeyEncoder;

  protected AbstractInnerEncoder(boolean isKeyEncoder) {
    this.isKeyEncoder = isKeyEncoder;
  }

  @Override
  protected byte[] processEncoding(DeserializedObject<Object> dataToEncode,
                                   EncodingExecutionContext executionContext) {
    return serializer.serialize(executionContext.getTopic(),
        executionContext.getHeaders(), dataToEncode);
  }

  @Override
  public void configure(final Map<String, ?> map) {
    serializer = getSerializer();
    serializer.configure(map, isKeyEncoder);
  }

  protected abstract Serializer<DeserializedObject<Object>> getSerializer();
}
