/*
 * Encrypting converter built on Kafka's JsonConverter, with a JSON encoder from the pojo package
 * placed ahead of the inherited payload encoder.
 */
package io.confluent.encryption.replicator.encrypt;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.CompositeEncoder;
import io.confluent.encryption.replicator.encrypt.json.pojo.JSONEncoder;

import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.storage.Converter;

public class SecuredJsonConverter extends SecuredConverter {

  @Override
  protected Converter getInnerConverter() {
    return new JsonConverter();
  }

  @Override
  protected AbstractEncoder<byte[], byte[]> getEncoder(boolean isKey) {
    // Uses the pojo JSONEncoder, not the schema-package one that the JSON Schema variant uses.
    return new CompositeEncoder<>(
        new JSONEncoder(isKey),
        super.getEncoder(isKey)
    );
  }

}
