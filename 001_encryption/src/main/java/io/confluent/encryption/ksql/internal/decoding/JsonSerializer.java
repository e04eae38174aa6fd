/*
 * Writes the value of a DeserializedObject as JSON in the registry wire format: a zero byte, the
 * four-byte schema id already stored in the DeserializedObject, then the Jackson-encoded bytes. No
 * registry lookup is made. The id is whatever the original bytes carried, and that includes -1
 * when they did not start with a zero byte.
 */
package io.confluent.encryption.ksql.internal.decoding;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.schemaregistry.json.jackson.Jackson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonSerializer<T extends Object> implements Serializer<DeserializedObject<T>> {

  private static final Logger log = LoggerFactory.getLogger(JsonSerializer.class);
  /**
   * Width of the schema id in bytes, so the output length is 1 + 4 + payload length; a 10-byte
   * JSON body gives 15 bytes.
   */
  private static final int ID_SIZE = 4;

  protected ObjectMapper objectMapper;

  {
    // Instance initializer, so each serializer instance gets its own mapper from the registry's
    // Jackson factory, whatever constructor is used.
    objectMapper = Jackson.newObjectMapper();
  }

  public JsonSerializer() {
  }

  @Override
  public byte[] serialize(String topic, DeserializedObject<T> deserializedObject) {
    byte[] output;

    // What follows is the way the JsonSchema in Confluent Schema Registry serialization is done.
    // The only difference is we can take the schema id directly, without the need to fetch it from schema registry.
    try {
      T data = deserializedObject.getDeserializedObject();
      output = objectMapper.writeValueAsBytes(data);
    } catch (JsonProcessingException e) {
      log.error("Error during serialization.", e);
      throw new SerializationException(e);
    }

    ByteArrayOutputStream stream = new ByteArrayOutputStream(1 + ID_SIZE + output.length);
    stream.write(0);
    try {
      stream.write(ByteBuffer.allocate(ID_SIZE).putInt(deserializedObject.getSchemaID()).array());
      stream.write(output);
      byte[] bytes = stream.toByteArray();
      stream.close();
      return bytes;
    } catch (IOException e) {
      log.error("Error during JSON serialization.", e);
      throw new SerializationException("Error during JSON serialization.", e);
    }
  }
}
