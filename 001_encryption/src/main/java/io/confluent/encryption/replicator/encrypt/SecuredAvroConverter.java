/*
 * Encrypting Connect converter whose inner converter produces Avro bytes, which then pass through
 * an Avro-aware encoder and the inherited payload encoder.
 */
package io.confluent.encryption.replicator.encrypt;

import io.confluent.connect.avro.AvroConverter;
import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.CompositeEncoder;
import io.confluent.encryption.replicator.encrypt.avro.AvroEncoder;

import org.apache.kafka.connect.storage.Converter;

public class SecuredAvroConverter extends SecuredConverter {

  @Override
  protected Converter getInnerConverter() {
    return new AvroConverter();
  }

  @Override
  protected AbstractEncoder<byte[], byte[]> getEncoder(boolean isKey) {
    // The Avro step is listed first, so it works on the inner converter's Avro bytes before the
    // payload encoder runs.
    return new CompositeEncoder<>(
        new AvroEncoder(isKey, getConfigurationPrefix()),
        super.getEncoder(isKey)
    );
  }

}
