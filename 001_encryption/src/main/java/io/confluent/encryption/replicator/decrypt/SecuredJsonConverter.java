/*
 * Decrypting converter for schemaless Connect JSON. It uses JsonConverter as the inner converter
 * and combines the base payload decoder with the JSONDecoder from the json.pojo package for the
 * key or value side.
 */
package io.confluent.encryption.replicator.decrypt;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.CompositeDecoder;
import io.confluent.encryption.replicator.decrypt.json.pojo.JSONDecoder;

import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.storage.Converter;

public class SecuredJsonConverter extends SecuredConverter {

  @Override
  protected Converter getInnerConverter() {
    return new JsonConverter();
  }

  @Override
  protected AbstractDecoder<byte[], byte[]> getDecoder(final boolean isKey) {
    return new CompositeDecoder<>(
        super.getDecoder(isKey),
        new JSONDecoder(isKey)
    );
  }

}
