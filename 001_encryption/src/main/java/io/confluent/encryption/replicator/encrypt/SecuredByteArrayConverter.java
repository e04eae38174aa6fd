/*
 * Encrypting converter built on Kafka's byte-array converter, with the inherited payload encoder
 * as its only encoding step.
 */
package io.confluent.encryption.replicator.encrypt;

import org.apache.kafka.connect.converters.ByteArrayConverter;
import org.apache.kafka.connect.storage.Converter;

public class SecuredByteArrayConverter extends SecuredConverter {

  @Override
  protected Converter getInnerConverter() {
    return new ByteArrayConverter();
  }

}
