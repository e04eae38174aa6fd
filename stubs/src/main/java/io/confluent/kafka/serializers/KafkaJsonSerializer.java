/* Stand-in for the maker's KafkaJsonSerializer, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Plain JSON through Jackson: no registry, no header.
 */
public class KafkaJsonSerializer<T> implements Serializer<T> {

  private final ObjectMapper objectMapper = new ObjectMapper();

  public KafkaJsonSerializer() {
  }

  @Override
  public void configure(Map<String, ?> config, boolean isKey) {
  }

  @Override
  public byte[] serialize(String topic, T data) {
    if (data == null) {
      return null;
    }
    try {
      return objectMapper.writeValueAsBytes(data);
    } catch (JsonProcessingException e) {
      throw new SerializationException("Error serializing JSON message", e);
    }
  }
}
