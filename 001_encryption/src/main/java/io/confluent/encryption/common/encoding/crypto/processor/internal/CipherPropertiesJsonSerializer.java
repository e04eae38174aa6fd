/*
 * Writes a CipherProperties as one flat JSON object in which each map entry becomes a string
 * field, which is the shape the matching deserializer in this package reads back by putting every
 * field's text value into a new map.
 */
package io.confluent.encryption.common.encoding.crypto.processor.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Json serializer for custom CipherProperties object. Each key-value pair of CipherProperties is written as normal
 * string field-value.
 */
public class CipherPropertiesJsonSerializer extends StdSerializer<CipherProperties> {

  public static final Logger LOGGER = LoggerFactory.getLogger(CipherPropertiesJsonSerializer.class);

  public CipherPropertiesJsonSerializer() {
    this(null);
  }

  public CipherPropertiesJsonSerializer(Class<CipherProperties> t) {
    super(t);
  }

  @Override
  public void serialize(
      CipherProperties cipherProperties,
      JsonGenerator jsonGenerator,
      SerializerProvider serializerProvider) throws IOException {
    jsonGenerator.writeStartObject();
    // Write each key-value pair.
    Map<String, String> mapToWrite = cipherProperties.getMap();
    // Map.forEach takes a lambda that cannot throw the checked IOException from writeStringField,
    // so each field write catches it, logs the key and moves on to the remaining entries before
    // the object is closed.
    mapToWrite.forEach((k, v) -> {
      try {
        jsonGenerator.writeStringField(k, v);
      } catch (IOException e) {
        LOGGER.error("Error writing field '{}'.", k, e);
      }
    });
    jsonGenerator.writeEndObject();
  }
}
