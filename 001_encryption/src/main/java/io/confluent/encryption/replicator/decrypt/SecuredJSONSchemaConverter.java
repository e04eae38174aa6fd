/*
 * Decrypting converter for JSON Schema data. It uses JsonSchemaConverter as the inner converter
 * and combines the base payload decoder with the schema package's JSONDecoder for the key or value
 * side.
 */
package io.confluent.encryption.replicator.decrypt;

import io.confluent.connect.json.JsonSchemaConverter;
import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.CompositeDecoder;
import io.confluent.encryption.replicator.decrypt.json.schema.JSONDecoder;

import org.apache.kafka.connect.storage.Converter;

public class SecuredJSONSchemaConverter extends SecuredConverter {

  @Override
  protected Converter getInnerConverter() {
    return new JsonSchemaConverter();
  }

  @Override
  protected AbstractDecoder<byte[], byte[]> getDecoder(final boolean isKey) {
    // This is the schema-based JSONDecoder, a different class from the one in the json.pojo
    // package used by SecuredJsonConverter.
    return new CompositeDecoder<>(
        super.getDecoder(isKey),
        new JSONDecoder(isKey)
    );
  }
}
