/*
 * Re-serializes a deserialized Avro value into the Schema Registry wire form, using the schema ID
 * carried with the object instead of looking it up. The schema is derived from the value itself.
 * The output is a magic byte, the 4-byte ID, then the Avro binary body.
 */
package io.confluent.encryption.ksql.internal.decoding;

import io.confluent.encryption.common.encoding.fields.avro.AvroSchemaUtilsInvoker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroSerializer<T> implements Serializer<DeserializedObject<T>> {

  private static final Logger log = LoggerFactory.getLogger(AvroSerializer.class);
  private static final int ID_SIZE = 4;

  private final AvroSchemaUtilsInvoker schemaUtils = new AvroSchemaUtilsInvoker();

  public AvroSerializer() {
  }

  @Override
  public byte[] serialize(String topic, DeserializedObject<T> deserializedObject) {
    // What follows is the way the Avro in Confluent Schema Registry serialization is done.
    // The only difference is we can take the schema id directly, without the need to fetch it from schema registry.
    T data = deserializedObject.getDeserializedObject();
    Schema schema = schemaUtils.deriveSchemaFromRecord(data);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Magic byte 0, which opens the wire format ahead of the schema ID.
    stream.write(0);
    try {
      // ByteBuffer is big-endian by default, so schema ID 5 is written as bytes 00 00 00 05.
      stream.write(ByteBuffer.allocate(ID_SIZE).putInt(deserializedObject.getSchemaID()).array());
      BinaryEncoder encoder = EncoderFactory.get().directBinaryEncoder(stream, null);
      new GenericDatumWriter<>(schema).write(data, encoder);
      // Flushes before toByteArray so every encoded byte is in the stream when it is copied out.
      encoder.flush();
      return stream.toByteArray();
    } catch (IOException | RuntimeException e) {
      log.error("Error during Avro serialization.", e);
      throw new SerializationException("Error during Avro serialization.", e);
    }
  }
}
