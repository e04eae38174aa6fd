/*
 * Adapts Kafka Connect's Converter contract to Avro payloads whose fields pass through the
 * encryption layer. configure builds an AvroDecoder, an AvroEncoder and an AvroData translator
 * from the same config map, so it must run before any conversion call. Outgoing data is turned
 * from Connect form into Avro by AvroData and then handed to the encoder. Incoming bytes go
 * through the decoder and back into Connect form. Both directions run inside an execution context
 * built from the topic, headers, value, key flag and the EncryptionStack.
 */
package io.confluent.encryption.connect.avro;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.avro.AvroDataConfig;
import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.kafka.serializers.GenericContainerWithVersion;
import io.confluent.kafka.serializers.NonRecordContainer;

import java.util.Map;

import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.storage.Converter;

/**
 * An encrypted implementation of Avro in Kafka Connect
 */
public class AvroConverter implements Converter {

  /**
   * Supplied at construction and passed into every execution context; configure never replaces it.
   */
  private final EncryptionStack stack;
  private AvroDecoder decoder;
  private AvroEncoder encoder;
  private AvroData avroData;
  /**
   * Set by configure and passed to each execution context so it knows whether record keys or
   * values are being converted.
   */
  private boolean isKeyConverter;

  public AvroConverter(EncryptionStack stack) {
    this.stack = stack;
  }

  @Override
  public void configure(Map<String, ?> map, boolean isKey) {
    // Decoder and encoder both receive the isKey flag so their serializers select the key or value
    // subject name strategy.
    decoder = new AvroDecoder(isKey);
    decoder.configure(map);
    avroData = new AvroData(new AvroDataConfig(map));
    encoder = new AvroEncoder(isKey);
    encoder.configure(map);
    isKeyConverter = isKey;
  }

  public byte[] fromConnectData(String topic, final Schema schema, final Object value) {
    return fromConnectData(topic, null, schema, value);
  }

  public byte[] fromConnectData(String topic, final Headers headers, final Schema
      schema, final Object value) {
    // The Connect value is turned into an Avro object before the encoder runs, so field encryption
    // sees Avro data rather than a Connect Struct, while the raw Connect value is what goes into
    // the context.
    return EncodingExecutionContext.executeInContext(topic, headers, value, isKeyConverter, stack,
        executionContext ->
            encoder.encode(avroData.fromConnectData(schema, value), executionContext));
  }

  public SchemaAndValue toConnectData(String topic, final Headers headers, final byte[] value) {
    GenericContainerWithVersion containerWithVersion
        = EncodingExecutionContext.executeInContext(topic, headers, value, isKeyConverter, stack,
        executionContext -> decoder.decode(value, executionContext));
    // A null container from the decode step becomes Connect's NULL pair instead of an error.
    if (containerWithVersion == null) {
      return SchemaAndValue.NULL;
    } else {
      GenericContainer container = containerWithVersion.container();
      org.apache.avro.Schema schema = container.getSchema();
      Integer version = containerWithVersion.version();
      // Records are passed whole, but non-record values arrive wrapped in NonRecordContainer and
      // must be unwrapped so AvroData gets the raw value; the schema version is forwarded in both
      // cases.
      if (container instanceof GenericRecord) {
        return avroData.toConnectData(schema, container, version);
      } else if (container instanceof NonRecordContainer) {
        return avroData.toConnectData(schema, ((NonRecordContainer) container).getValue(), version);
      } else {
        // Any other container type cannot be mapped, so the record fails with a DataException
        // naming the topic.
        throw new DataException(String.format("Unsupported type returned during deserialization"
                + " of topic %s ", topic
            )
        );
      }
    }
  }

  public SchemaAndValue toConnectData(String topic, byte[] value) {
    return toConnectData(topic, null, value);
  }
}
