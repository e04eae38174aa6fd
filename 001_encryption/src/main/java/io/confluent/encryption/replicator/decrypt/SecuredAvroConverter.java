/*
 * Decrypting Connect converter for Avro data. It uses AvroConverter as the inner converter and
 * combines the base payload decoder from SecuredConverter with an AvroDecoder for the same key or
 * value side.
 */
package io.confluent.encryption.replicator.decrypt;

import io.confluent.connect.avro.AvroConverter;
import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.CompositeDecoder;
import io.confluent.encryption.replicator.decrypt.avro.AvroDecoder;

import org.apache.kafka.connect.storage.Converter;

public class SecuredAvroConverter extends SecuredConverter {

  @Override
  protected Converter getInnerConverter() {
    return new AvroConverter();
  }

  @Override
  protected AbstractDecoder<byte[], byte[]> getDecoder(final boolean isKey) {
    // The payload decoder is listed first here, while SecuredStringConverter puts its
    // Base64Decoder ahead of it.
    return new CompositeDecoder<>(
        super.getDecoder(isKey),
        new AvroDecoder(isKey)
    );
  }
}
