/*
 * Reads JSON bytes into an object with an inner deserializer. It then runs that object through a
 * field decryption decoder built from the same deserializer's schema registry client.
 */
package io.confluent.encryption.replicator.decrypt.json.pojo;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.json.pojo.JSONPojoFieldDecryptionDecoder;
import io.confluent.encryption.serializers.json.internal.JSONPojoInnerDeserializer;

import java.util.Map;

public class JSONDeserializerDecoder extends AbstractDecoder<byte[], Object> {
  private final boolean isKeyDecoder;
  private final JSONPojoInnerDeserializer deserializer = new JSONPojoInnerDeserializer();
  private JSONPojoFieldDecryptionDecoder fieldDecoder;

  public JSONDeserializerDecoder(boolean isKeyDecoder) {
    this.isKeyDecoder = isKeyDecoder;
  }

  @Override
  protected Object processDecoding(byte[] dataToDecode, EncodingExecutionContext executionContext) {
    // Topic and headers come from the context, and the deserialized object goes to the field
    // decoder with that same context.
    return fieldDecoder.decode(
        deserializer.deserialize(executionContext.getTopic(), executionContext.getHeaders(), dataToDecode),
        executionContext
    );
  }

  @Override
  public void configure(Map<String, ?> map) {
    deserializer.configure(map, isKeyDecoder);
    // Reads the client from the deserializer configured on the line above. Only the client is
    // passed here, with no subject name strategy, unlike the Avro and JSON Schema variants.
    fieldDecoder = new JSONPojoFieldDecryptionDecoder(deserializer.getSchemaRegistryClient());
    fieldDecoder.configure(map);
  }
}
