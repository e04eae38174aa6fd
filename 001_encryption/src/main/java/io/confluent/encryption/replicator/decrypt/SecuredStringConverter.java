/*
 * Decrypting converter for string data. Unlike the Avro and JSON converters, it lists a
 * Base64Decoder before the base payload decoder in its composite, and both decoders share the
 * converter's empty configuration prefix.
 */
package io.confluent.encryption.replicator.decrypt;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.CompositeDecoder;
import io.confluent.encryption.common.encoding.base64.Base64Decoder;

import org.apache.kafka.connect.storage.Converter;
import org.apache.kafka.connect.storage.StringConverter;

public class SecuredStringConverter extends SecuredConverter {

  @Override
  protected Converter getInnerConverter() {
    return new StringConverter();
  }

  @Override
  protected AbstractDecoder<byte[], byte[]> getDecoder(final boolean isKey) {
    return new CompositeDecoder<>(
        new Base64Decoder(getConfigurationPrefix()),
        super.getDecoder(isKey)
    );
  }
}
