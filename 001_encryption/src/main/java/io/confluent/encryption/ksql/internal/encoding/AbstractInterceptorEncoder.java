/*
 * Byte-to-byte encoder that first decodes the incoming bytes to an object, or uses the bytes as
 * they are when no decoder is given. It then hands that object to the encoder for the final bytes.
 * configure passes one map to each collaborator that is not null.
 */
package io.confluent.encryption.ksql.internal.encoding;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import java.util.Map;
import java.util.Objects;

public class AbstractInterceptorEncoder<I> extends AbstractEncoder<byte[], byte[]> {
  private final AbstractDecoder<byte[], I> decoder; //Decodes the incoming byte message
  private final AbstractEncoder<I, byte[]> encoder;  //Encodes the decoded object back to bytes

  protected AbstractInterceptorEncoder(AbstractDecoder<byte[], I> decoder,
                                    AbstractEncoder<I, byte[]> encoder) {
    this.decoder = decoder;
    this.encoder = encoder;
  }

  @Override
  protected byte[] processEncoding(byte[] dataToEncode,
                                   EncodingExecutionContext executionContext) {
    // Without a decoder, the unchecked cast keeps the byte array as the intermediate object, so
    // the encoder must then accept byte[] input.
    I decoded = decoder != null ? decoder.decode(dataToEncode, executionContext) :
        (I) dataToEncode;
    Objects.requireNonNull(decoded);
    return encoder.encode(decoded, executionContext);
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
