/*
 * Encrypting converter that serializes with the JSON Schema converter, then runs a JSON-aware
 * encoder ahead of the inherited payload encoder.
 */
package io.confluent.encryption.replicator.encrypt;

import io.confluent.connect.json.JsonSchemaConverter;
import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.CompositeEncoder;
import io.confluent.encryption.replicator.encrypt.json.schema.JSONEncoder;

import org.apache.kafka.connect.storage.Converter;

public class SecuredJSONSchemaConverter extends SecuredConverter {

  @Override
  protected Converter getInnerConverter() {
    return new JsonSchemaConverter();
  }

  @Override
  protected AbstractEncoder<byte[], byte[]> getEncoder(boolean isKey) {
    // Unlike the Avro variant, this encoder receives only the key flag, not the configuration
    // prefix.
    return new CompositeEncoder<>(
        new JSONEncoder(isKey),
        super.getEncoder(isKey)
    );
  }

}
