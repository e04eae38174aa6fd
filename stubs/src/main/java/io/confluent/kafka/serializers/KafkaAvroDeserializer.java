/* Stand-in for the maker's KafkaAvroDeserializer, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.reflect.ReflectDatumReader;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.utils.Utils;

/**
 * Reads what {@link KafkaAvroSerializer} writes with the writer schema got by id: generic records
 * by default, generated classes with {@code specific.avro.reader}, POJOs with
 * {@code schema.reflection}. Top-level strings come back as String and bytes as byte[].
 */
public class KafkaAvroDeserializer extends AbstractKafkaSchemaSerDe
    implements Deserializer<Object> {

  private boolean useSpecific;
  private boolean useReflection;

  public KafkaAvroDeserializer() {
  }

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    useReflection = configureSerDe(configs, new AvroSchemaProvider(), isKey).useSchemaReflection();
    useSpecific = Boolean.parseBoolean(String.valueOf(configs.get("specific.avro.reader")));
  }

  @Override
  public Object deserialize(String topic, byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    Schema writer = (Schema) readSchema(buffer).rawSchema();
    return read(buffer, useSpecific ? new SpecificDatumReader<>(writer)
        : useReflection ? new ReflectDatumReader<>(writer) : new GenericDatumReader<>(writer));
  }

  /** Decodes generically, with the version of the writer schema under the record's subject. */
  protected GenericContainerWithVersion deserializeWithSchemaAndVersion(
      String topic, boolean isKey, byte[] payload) {
    if (payload == null) {
      return null;
    }
    ByteBuffer buffer = ByteBuffer.wrap(payload);
    ParsedSchema schema = readSchema(buffer);
    Schema writer = (Schema) schema.rawSchema();
    Object value = read(buffer, new GenericDatumReader<>(writer));
    try {
      Integer version = schemaRegistry.getVersion(
          getSubjectName(topic, isKey, value, schema), schema);
      return new GenericContainerWithVersion(writer.getType() == Schema.Type.RECORD
          ? (GenericRecord) value : new NonRecordContainer(writer, value), version);
    } catch (IOException | RestClientException | RuntimeException e) {
      throw new SerializationException("Error retrieving the version of schema " + writer, e);
    }
  }

  private static Object read(ByteBuffer buffer, DatumReader<Object> reader) {
    try {
      Object value = reader.read(null, DecoderFactory.get().binaryDecoder(
          buffer.array(), buffer.position(), buffer.remaining(), null));
      if (value instanceof CharSequence) {
        return value.toString();
      }
      return value instanceof ByteBuffer ? Utils.toArray((ByteBuffer) value) : value;
    } catch (IOException | RuntimeException e) {
      throw new SerializationException("Error deserializing Avro message", e);
    }
  }
}
