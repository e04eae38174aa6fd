/*
 * Turns a field's raw properties into tokenization or encryption metadata, or returns null when
 * the field has neither marker. Properties first pass through the upgrade step, and "tokenize"
 * takes priority over "encrypt". The marker's value may be a boolean or a map; for tokenize it may
 * also be a JSON string. Every other key on the field is carried into a "custom" sub-map.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.encryption.common.encoding.fields.common.metadata.Metadata;
import io.confluent.encryption.common.upgrade.UpgradeFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class MetadataFactory {

  public static Metadata getMetadata(String name, Map<String, Object> properties) {
    // Null input gives null, which providers treat as "no metadata for this field".
    if (properties == null) {
      return null;
    }

    // The upgrade result must be a map, or this cast fails.
    Map<String, Object> map
        = (Map<String, Object>) UpgradeFactory.getUpgrade().doUpgrade(properties);
    // A field carrying both markers is treated as tokenized only.
    if (map.containsKey("tokenize")) {
      Map<String, Object> tokenizeProperties = getTokenizeProperties(map);
      return tokenizeProperties == null ? null : new TokenizationMetadata(name, tokenizeProperties);
    } else if (map.containsKey("encrypt")) {
      Map<String, Object> encryptionProperties = getEncryptionProperties(map);
      return encryptionProperties == null ? null : new EncryptionMetadata(name, encryptionProperties);
    }

    return null;
  }

  private static Map<String, Object> getTokenizeProperties(Map<String, Object> properties) {
    Object props = properties.get("tokenize");
    // All sibling keys except the two markers, e.g. {"tokenize": true, "owner": "x"} gives custom
    // {"owner": "x"}.
    Map<String, Object> otherProperties = getCustomProperties(properties);
    // Double-brace initialisation creates an anonymous HashMap subclass holding "custom".
    Map<String, Object> tokenizationProperties = new HashMap<>() {{
        put("custom", otherProperties);
      }
    };
    // false gives null (no metadata), and true keeps only "custom". Values of any other type fall
    // through the same way as true.
    if (props instanceof Boolean) {
      Boolean shouldTokenize = (Boolean) props;
      if (!shouldTokenize) {
        return null;
      }
    } else if (props instanceof Map) {
      // A "custom" key inside the map overwrites the sibling-derived custom map instead of merging
      // with it.
      tokenizationProperties.putAll((Map<String, Object>) props);
    } else if (props instanceof String) {
      // The string is parsed as a JSON object, e.g. "{\"a\":1}" adds a=1 beside "custom". Parse
      // failures become unchecked exceptions.
      try {
        TypeReference<HashMap<String, Object>> typeRef
            = new TypeReference<>() {
        };

        Map<String, Object> allProperties =
            new ObjectMapper().readValue(props.toString(), typeRef);
        tokenizationProperties.putAll(allProperties);

      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    return tokenizationProperties;
  }

  /**
   * Unlike tokenization, a "custom" entry inside the encrypt map is merged into the
   * sibling-derived custom map.
   */
  public static Map<String, Object> getEncryptionProperties(Map<String, Object> properties) {
    Object props = properties.get("encrypt");
    Map<String, Object> customProperties = getCustomProperties(properties);
    Map<String, Object> encryptionProperties = new HashMap<>();
    if (props instanceof Boolean) {
      Boolean shouldEncrypt = (Boolean) props;
      if (!shouldEncrypt) {
        return null;
      }
    } else if (props instanceof Map) {
      ((Map<String, Object>) props).forEach((k, v) -> {
        // Matched case-insensitively. A non-map value is stored in the custom map under its
        // original key; {"custom": "x"} adds "custom"->"x".
        if (k.equalsIgnoreCase("custom")) {
          if (v instanceof Map<?, ?>) {
            customProperties.putAll((Map<String, Object>) v);
          } else {
            customProperties.put(k, v);
          }
        } else {
          encryptionProperties.put(k, v);
        }
      });
    }
    // Always present, even when empty. For example, {"encrypt": true} gives {"custom": {}}.
    encryptionProperties.put("custom", customProperties);
    return encryptionProperties;
  }

  private static Map<String, Object> getCustomProperties(Map<String, Object> properties) {
    // Collectors.toMap throws NullPointerException if any of these entries has a null value.
    return properties.entrySet().stream()
        .filter(entry -> !entry.getKey().equals("encrypt") && !entry.getKey().equals("tokenize"))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

}
