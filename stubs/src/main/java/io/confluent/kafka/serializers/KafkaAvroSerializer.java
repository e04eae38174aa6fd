/* Stand-in for the maker's KafkaAvroSerializer, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaUtils;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.reflect.ReflectDatumWriter;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Writes generic, specific and (with {@code schema.reflection}) reflected Avro values as
 * {@code 0x00}, schema id, Avro binary; the schema is registered under the record's subject.
 */
public class KafkaAvroSerializer extends AbstractKafkaSchemaSerDe implements Serializer<Object> {

  private boolean useReflection;

  public KafkaAvroSerializer() {
  }

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    useReflection = configureSerDe(configs, new AvroSchemaProvider(), isKey).useSchemaReflection();
  }

  @Override
  public byte[] serialize(String topic, Object record) {
    if (record == null) {
      return null;
    }
    AvroSchema schema;
    try {
      schema = new AvroSchema(AvroSchemaUtils.getSchema(record, useReflection));
    } catch (RuntimeException e) {
      throw new SerializationException("Error serializing Avro message", e);
    }
    Object value = record instanceof NonRecordContainer
        ? ((NonRecordContainer) record).getValue() : record;
    String subject = getSubjectName(topic, isKey, value, schema);
    return serializeWithHeader(subject, schema, out -> {
      BinaryEncoder encoder = EncoderFactory.get().directBinaryEncoder(out, null);
      // A byte[] is written as Avro bytes with their length prefix, unlike Confluent's serializer,
      // which writes a byte[] raw, without a length.
      writer(value, schema.rawSchema())
          .write(value instanceof byte[] ? ByteBuffer.wrap((byte[]) value) : value, encoder);
      encoder.flush();
    });
  }

  private DatumWriter<Object> writer(Object value, Schema schema) {
    if (value instanceof SpecificRecord) {
      return new SpecificDatumWriter<>(schema);
    } else if (useReflection) {
      return new ReflectDatumWriter<>(schema);
    }
    return new GenericDatumWriter<>(schema);
  }
}
