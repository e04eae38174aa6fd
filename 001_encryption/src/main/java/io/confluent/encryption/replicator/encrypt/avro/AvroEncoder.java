package io.confluent.encryption.replicator.encrypt.avro;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.CompositeEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import java.util.Map;

/**
 * Wrapper around inner config-encodable serializers for avro.
 * It will:
 *   1. Deserialize the Avro payload to an intermediate representation
 *   2. Encrypt the fields of the intermediate representation
 *   3. Serialize in context of the topic/schema the intermediate representation
 */
public class AvroEncoder extends AbstractEncoder<byte[], byte[]> {

  /**
   * Chains the deserializer and serializer encoders. Their types, byte[] to Object to byte[], fix
   * this order.
   */
  private final AbstractEncoder<byte[], byte[]> innerEncoder;

  public AvroEncoder(boolean isKeyEncoder, String configurationPrefix) {
    this.innerEncoder = new CompositeEncoder<>(
        new AvroDeserializerEncoder(isKeyEncoder),
        new AvroSerializerEncoder(isKeyEncoder, configurationPrefix)
    );
  }

  @Override
  protected byte[] processEncoding(
      byte[] dataToEncode,
      EncodingExecutionContext executionContext) {

    // The full pipeline of deserialize, encrypt fields and reserialize runs here. This class adds
    // no step of its own.
    return innerEncoder.encode(
        dataToEncode,
        executionContext
    );
  }

  @Override
  public void configure(Map<String, ?> map) {
    // One map configures both stages, so key and value settings must sit in the same map.
    innerEncoder.configure(
        map
    );
  }
}
