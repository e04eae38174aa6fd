/*
 * Writes an object back to bytes after passing it through a JSONPojoFieldEncryptionEncoder.
 * configure builds that encoder from the inner serializer's schema registry client, so configure
 * has to be called before any encoding.
 */
package io.confluent.encryption.replicator.encrypt.json.pojo;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.json.pojo.JSONPojoFieldEncryptionEncoder;
import io.confluent.encryption.serializers.json.internal.JSONPojoInnerSerializer;

import java.util.Map;

public class JSONSerializerEncoder extends AbstractEncoder<Object, byte[]> {
  private final JSONPojoInnerSerializer serializer = new JSONPojoInnerSerializer();
  private final boolean isKeyEncoder;

  /**
   * Null until configure runs, so processEncoding called earlier throws a NullPointerException.
   */
  private JSONPojoFieldEncryptionEncoder encoder;

  public JSONSerializerEncoder(boolean isKeyEncoder) {
    this.isKeyEncoder = isKeyEncoder;
  }

  @Override
  protected byte[] processEncoding(Object dataToEncode, EncodingExecutionContext executionContext) {
    // What gets serialized is the field encoder's result, not the object that came in.
    return serializer.serialize(
        executionContext.getTopic(),
        executionContext.getHeaders(),
        encoder.encode(dataToEncode, executionContext)
    );
  }

  @Override
  public void configure(Map<String, ?> map) {
    serializer.configure(map, isKeyEncoder);

    // The serializer is configured first, so the client handed over here comes from this same
    // configuration.
    encoder = new JSONPojoFieldEncryptionEncoder(serializer.getSchemaRegistryClient());
    encoder.configure(map);
  }
}
