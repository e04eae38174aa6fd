/*
 * Re-encodes JSON record bytes by chaining a deserializing encoder and a serializing encoder.
 * Bytes become an object, which the serializing side passes through its field encoder and writes
 * back to bytes. configure forwards the same map to the chain.
 */
package io.confluent.encryption.replicator.encrypt.json.pojo;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.CompositeEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import java.util.Map;

public class JSONEncoder extends AbstractEncoder<byte[], byte[]> {
  private final AbstractEncoder<byte[], byte[]> innerEncoder;

  public JSONEncoder(final boolean isKeyEncoder) {
    // The deserializer's Object output is the serializer's input, which gives the byte[]-to-byte[]
    // shape.
    innerEncoder = new CompositeEncoder<>(
        new JSONDeserializerEncoder(isKeyEncoder),
        new JSONSerializerEncoder(isKeyEncoder)
    );
  }

  @Override
  protected byte[] processEncoding(
      final byte[] dataToEncode, final EncodingExecutionContext executionContext) {
    return innerEncoder.encode(dataToEncode, executionContext);
  }

  @Override
  public void configure(final Map<String, ?> map) {
    innerEncoder.configure(map);
  }
}
