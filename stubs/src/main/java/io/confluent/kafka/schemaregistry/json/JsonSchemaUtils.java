/* Stand-in for the maker's JsonSchemaUtils, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.json;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.kafka.schemaregistry.json.jackson.Jackson;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JsonSchemaUtils {

  private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
  private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
  private static final Set<Class<?>> INTEGERS = Set.of(byte.class, short.class, int.class,
      long.class, Byte.class, Short.class, Integer.class, Long.class, BigInteger.class);

  /**
   * The JSON schema of a value. A map is an object whose properties are its keys, typed from its
   * values; a POJO an object titled with its simple class name, one property per field Jackson
   * writes, named as the Java field; a map-typed field an object with only
   * {@code additionalProperties}; a scalar its primitive type.
   */
  public static JsonSchema getSchema(Object object) throws IOException {
    try {
      return new JsonSchema(schemaOf(object));
    } catch (RuntimeException e) {
      throw new IOException("No JSON schema for " + object, e);
    }
  }

  private static ObjectNode schemaOf(Object value) {
    if (value == null) {
      return type("null");
    } else if (value instanceof Map) {
      ObjectNode properties = NODES.objectNode();
      ((Map<?, ?>) value).forEach(
          (key, item) -> properties.set(String.valueOf(key), schemaOf(item)));
      return type("object").set("properties", properties);
    } else if (value instanceof Collection) {
      Collection<?> items = (Collection<?>) value;
      return type("array").set("items",
          items.isEmpty() ? NODES.objectNode() : schemaOf(items.iterator().next()));
    }
    return schemaOf(MAPPER.constructType(value.getClass()), new HashSet<>());
  }

  // The schema of a Java type as Jackson writes it; a type already on the path is a bare object.
  private static ObjectNode schemaOf(JavaType type, Set<Class<?>> path) {
    Class<?> clazz = type.getRawClass();
    if (CharSequence.class.isAssignableFrom(clazz) || clazz == char.class
        || clazz == Character.class || clazz.isEnum() || clazz == byte[].class) {
      return type("string");
    } else if (clazz == boolean.class || clazz == Boolean.class) {
      return type("boolean");
    } else if (INTEGERS.contains(clazz)) {
      return type("integer");
    } else if (clazz.isPrimitive() || Number.class.isAssignableFrom(clazz)) {
      return type("number");
    } else if (clazz == Object.class) {
      return NODES.objectNode();
    } else if (type.isArrayType() || type.isCollectionLikeType()) {
      return type("array").set("items", schemaOf(type.getContentType(), path));
    } else if (type.isMapLikeType()) {
      return type("object").set("additionalProperties", schemaOf(type.getContentType(), path));
    } else if (!path.add(clazz)) {
      return type("object");
    }
    ObjectNode properties = NODES.objectNode();
    for (BeanPropertyDefinition property
        : MAPPER.getSerializationConfig().introspect(type).findProperties()) {
      if (property.couldSerialize()) {
        properties.set(property.getInternalName(), schemaOf(property.getPrimaryType(), path));
      }
    }
    path.remove(clazz);
    return type("object").put("title", clazz.getSimpleName()).set("properties", properties);
  }

  private static ObjectNode type(String type) {
    return NODES.objectNode().put("type", type);
  }
}
