/* Stand-in for the maker's KafkaJsonDeserializer, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Plain JSON through Jackson into the class of {@code json.key.type} / {@code json.value.type};
 * by default a LinkedHashMap, a List or a scalar.
 */
public class KafkaJsonDeserializer<T> implements Deserializer<T> {

  private final ObjectMapper objectMapper = new ObjectMapper();
  private Class<?> type = Object.class;

  public KafkaJsonDeserializer() {
  }

  @Override
  public void configure(Map<String, ?> props, boolean isKey) {
    Object configured = props.get(isKey ? "json.key.type" : "json.value.type");
    if (configured != null) {
      type = (Class<?>) ConfigDef.parseType("json.type", configured, ConfigDef.Type.CLASS);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public T deserialize(String topic, byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    try {
      return (T) objectMapper.readValue(bytes, type);
    } catch (IOException e) {
      throw new SerializationException("Error deserializing JSON message", e);
    }
  }
}
