/*
 * Encrypting converter built on Kafka's StringConverter; its encoder chain runs the inherited
 * payload encoder and then Base64-encodes the result.
 */
package io.confluent.encryption.replicator.encrypt;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.CompositeEncoder;
import io.confluent.encryption.common.encoding.base64.Base64Encoder;

import org.apache.kafka.connect.storage.Converter;
import org.apache.kafka.connect.storage.StringConverter;

public class SecuredStringConverter extends SecuredConverter {

  @Override
  protected Converter getInnerConverter() {
    return new StringConverter();
  }

  @Override
  protected AbstractEncoder<byte[], byte[]> getEncoder(boolean isKey) {
    // The order is reversed from the JSON and Avro variants: the payload encoder runs first, and
    // Base64 is applied to its output.
    return new CompositeEncoder<>(
        super.getEncoder(isKey),
        new Base64Encoder(getConfigurationPrefix())
    );
  }
}
