/*
 * Byte-to-byte decoder that chains an inner decoder with an optional encoder. The incoming bytes
 * are decoded to an object. When an encoder is present, that object is wrapped with the original
 * bytes in a DeserializedObject and re-encoded. configure passes the same map to each collaborator
 * that is not null.
 */
package io.confluent.encryption.ksql.internal.decoding;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import java.util.Map;
import java.util.Objects;

public class AbstractInterceptorDecoder<I> extends AbstractDecoder<byte[], byte[]> {
  private final AbstractDecoder<byte[], I> decoder; //Decodes the incoming byte message
  private final AbstractEncoder<DeserializedObject<I>, byte[]> encoder;  //Encodes the decoded object back to bytes

  protected AbstractInterceptorDecoder(AbstractDecoder<byte[], I> decoder,
                                    AbstractEncoder<DeserializedObject<I>, byte[]> encoder) {
    this.decoder = decoder;
    this.encoder = encoder;
  }

  @Override
  protected byte[] processDecoding(byte[] dataToDecode,EncodingExecutionContext executionContext) {
    I decoded = decoder.decode(dataToDecode, executionContext);
    // A null decode result fails here with NullPointerException before it reaches the encoder or
    // the byte[] cast.
    Objects.requireNonNull(decoded);
    if (encoder != null) {
      return encoder.encode(new DeserializedObject<>(decoded, dataToDecode), executionContext);
    }

    return (byte[]) decoded;
  }

  @Override
  public void configure(final Map<String, ?> map) {
    if (decoder != null) {
      decoder.configure(map);
    }

    if (encoder != null) {
      encoder.configure(map);
    }
  }
}
