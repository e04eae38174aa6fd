package io.confluent.encryption.common.encoding.fields.json.Schema;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONObjectUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(JSONObjectUtils.class);

  /**
   * Copy a record of type {@code T} through a JSON round trip. Will throw RuntimeException in case of error.
   */
  public static <T> T copy(T objectToCopy) {

    ObjectMapper objectMapper = new ObjectMapper();
    // Reading back into the runtime class keeps the concrete type, e.g. a HashMap stays a HashMap.
    // That class must be one Jackson can build from JSON.
    final Class<?> tClass = objectToCopy.getClass();

    try {
      byte[] json = objectMapper.writeValueAsBytes(objectToCopy);
      return objectMapper.readValue(json, (Class<? extends T>) tClass);
    } catch (IOException e) {
      LOGGER.error("Error copying record of type '{}'.", tClass.getName(), e);
      throw new RuntimeException(e);
    }
  }
}
