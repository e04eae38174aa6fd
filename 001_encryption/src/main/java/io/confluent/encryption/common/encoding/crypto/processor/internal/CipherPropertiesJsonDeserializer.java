package io.confluent.encryption.common.encoding.crypto.processor.internal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

import java.io.IOException;

/**
 * Json deserializer for custom CipherProperties object. Each key-value pair of CipherProperties is written as normal
 * string field-value.
 */
public class CipherPropertiesJsonDeserializer extends StdDeserializer<CipherProperties> {

  public CipherPropertiesJsonDeserializer() {
    this(null);
  }

  public CipherPropertiesJsonDeserializer(Class<?> vc) {
    super(vc);
  }

  @Override
  public CipherProperties deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
      throws IOException {
    CipherProperties properties = new CipherProperties();
    // The whole object is read as a tree first, so field order and nesting do not matter; only
    // top-level fields become properties.
    JsonNode node = jsonParser.getCodec().readTree(jsonParser);
    // Every text field in the node will be a key-value pair of CipherProperties.
    node.fields().forEachRemaining(e -> {
      // A field whose value is not a JSON string, such as a number, boolean or nested object, is
      // stored with a null value by textValue() rather than rejected.
      properties.getMap().put(e.getKey(), e.getValue().textValue());
    });
    return properties;
  }
}
