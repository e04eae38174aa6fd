/* Stand-in for the maker's AvroConverter, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.connect.avro;

import io.confluent.kafka.serializers.GenericContainerWithVersion;
import io.confluent.kafka.serializers.KafkaAvroDeserializer;
import io.confluent.kafka.serializers.KafkaAvroSerializer;
import io.confluent.kafka.serializers.NonRecordContainer;

import java.util.Map;

import org.apache.avro.generic.GenericContainer;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.storage.Converter;

/**
 * Connect data to and from the Avro wire format of {@link KafkaAvroSerializer}, through
 * {@link AvroData}; the Connect schema read back carries the writer schema's version.
 */
public class AvroConverter implements Converter {

  private final KafkaAvroSerializer serializer = new KafkaAvroSerializer();
  private final Deserializer deserializer = new Deserializer();
  private AvroData avroData;
  private boolean isKey;

  public AvroConverter() {
  }

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    this.isKey = isKey;
    serializer.configure(configs, isKey);
    deserializer.configure(configs, isKey);
    avroData = new AvroData(new AvroDataConfig(configs));
  }

  @Override
  public byte[] fromConnectData(String topic, Schema schema, Object value) {
    return serializer.serialize(topic, avroData.fromConnectData(schema, value));
  }

  @Override
  public SchemaAndValue toConnectData(String topic, byte[] value) {
    GenericContainerWithVersion containerWithVersion =
        deserializer.deserializeWithSchemaAndVersion(topic, isKey, value);
    if (containerWithVersion == null) {
      return SchemaAndValue.NULL;
    }
    GenericContainer container = containerWithVersion.container();
    return avroData.toConnectData(container.getSchema(), container instanceof NonRecordContainer
        ? ((NonRecordContainer) container).getValue() : container, containerWithVersion.version());
  }

  private static final class Deserializer extends KafkaAvroDeserializer {

    @Override
    protected GenericContainerWithVersion deserializeWithSchemaAndVersion(
        String topic, boolean isKey, byte[] payload) {
      return super.deserializeWithSchemaAndVersion(topic, isKey, payload);
    }
  }
}
