/*
 * Turns a key or value payload back into bytes by passing it through a chain built in configure:
 * Avro deserialization with field decryption, then Avro serialization.
 */
package io.confluent.encryption.replicator.decrypt.avro;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.CompositeDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import java.util.Map;

public class AvroDecoder extends AbstractDecoder<byte[], byte[]> {
  private final boolean isKeyDecoder;
  private AbstractDecoder<byte[], byte[]> innerDecoder;

  public AvroDecoder(boolean isKeyDecoder) {
    this.isKeyDecoder = isKeyDecoder;
  }

  @Override
  protected byte[] processDecoding(byte[] dataToDecode, EncodingExecutionContext executionContext) {
    return innerDecoder.decode(dataToDecode, executionContext);
  }

  @Override
  public void configure(Map<String, ?> map) {
    // The stage order follows the types, bytes to object and then object to bytes. processDecoding
    // uses this field, so configure must run before any decode.
    innerDecoder = new CompositeDecoder<>(
        new AvroDeserializerDecoder(isKeyDecoder),
        new AvroSerializerDecoder(isKeyDecoder)
    );
    innerDecoder.configure(map);
  }
}
