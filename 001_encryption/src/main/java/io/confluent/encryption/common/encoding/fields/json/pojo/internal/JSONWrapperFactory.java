/*
 * Builds the ObjectWrapper that field processing works on, picking a map, list, Struct or
 * plain-object wrapper from the runtime type of the root value. When a deep copy is requested, the
 * value is rebuilt first. Maps, lists and Structs are rebuilt entry by entry through copyValue,
 * which recurses into nested containers, copies primitive arrays, keeps strings and wrapper-type
 * values and round-trips other objects through Jackson. Without the copy, the wrapper works on the
 * caller's own instance.
 */
package io.confluent.encryption.common.encoding.fields.json.pojo.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.utils.TypeUtils;
import io.confluent.encryption.serializers.exceptions.NotSupportedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Struct;
import org.jetbrains.annotations.NotNull;

public class JSONWrapperFactory {

  /**
   * Shared mapper, used only by the plain-object copy.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  /**
   * The anonymous subclass keeps the Map<Object,Object> generic type available at runtime for the
   * conversion.
   */
  private static final TypeReference<Map<Object,Object>> type =
      new TypeReference<Map<Object,Object>>() {};

  /**
   * objectInstance must be non-null, since the last two branches call getClass() on it. The casts
   * choose the copy overload at compile time, so a Map root reaches copy(Map) rather than the
   * Jackson round trip.
   */
  public static ObjectWrapper<Object> getWrapper(Object objectInstance, boolean requiredDeepCopy) {
    if (objectInstance instanceof Map) {
      return new JSONMapWrapper(requiredDeepCopy ? copy((Map) objectInstance)
                                                 : (Map) objectInstance);
    } else if (objectInstance instanceof List) {
      return new JSONListWrapper(requiredDeepCopy ? copy((List) objectInstance)
                                                  : (List) objectInstance);
    } else if (objectInstance instanceof Struct) {
      return new JSONStructWrapper(requiredDeepCopy ? copy((Struct) objectInstance)
                                                    : (Struct) objectInstance);
    } else if (!TypeUtils.isWrapperType(objectInstance.getClass())) {
      return new JSONObjectWrapper(requiredDeepCopy ? copy(objectInstance)
                                                    : objectInstance);
    }
    // Primitive wrapper types aren't supported at the root level.
    throw new NotSupportedException(objectInstance.getClass().getCanonicalName());
  }

  @SuppressWarnings("unchecked")
  private static Map<Object, Object> copy(Map<Object, Object> objectInstance) {
    // The result is always a HashMap whatever the input map type, and keys are copied as well as
    // values.
    Map<Object, Object> copiedMap = new HashMap<>();
    objectInstance.forEach((k, v) -> {
      copiedMap.put(copyValue(k), copyValue(v));
    });
    return copiedMap;
  }

  private static List<Object> copy(List<Object> objects) {
    List<Object> copiedList = new ArrayList<>();
    objects.forEach(val -> {
      copiedList.add(copyValue(val));
    });
    return copiedList;
  }

  private static Object copy(Object object) {
    // Converts the object to a map and back to its own class, so the class must be one Jackson can
    // both write and rebuild. Only what Jackson writes out reaches the copy.
    Map<Object,Object> map = mapper.convertValue(object, type);
    return mapper.convertValue(map, object.getClass());
  }

  private static Struct copy(Struct object) {
    // The new Struct shares the original schema object; only the field values are copied.
    Struct copy = new Struct(object.schema());
    copy.schema().fields().forEach(field -> {
      Object value = object.get(field);
      copy.put(field.name(), copyValue(value));
    });
    return copy;
  }

  @SuppressWarnings("unchecked")
  private static Object copyValue(Object value) {
    if (value == null) {
      return null;
    }
    // Wrapper-type values and strings are immutable, so they are returned as they are. Struct is
    // tested before List and Map, and arrays before the Jackson fallback, so each kind reaches its
    // own copy.
    if (TypeUtils.isWrapperType(value.getClass())) {
      return value;
    } else if (value instanceof Struct) {
      return copy((Struct) value);
    } else if (value instanceof List) {
      return copy((List<Object>) value);
    } else if (value instanceof Map) {
      return copy((Map<Object, Object>) value);
    } else if (value instanceof String) {
      return value;
    } else if (value.getClass().isArray()) {
      return copy(value.getClass().getComponentType(), value);
    } else {
      return copy(value);
    }
  }

  @NotNull
  private static Object copy(Class<?> arrayType, Object value) {
    // For primitive classes isAssignableFrom matches only the same class, so an int[] reaches only
    // the int branch. boolean arrays and object arrays fall through to the exception.
    if (arrayType.isAssignableFrom(byte.class)) {
      byte[] values = (byte[]) value;
      byte[] copiedValues = new byte[values.length];
      System.arraycopy(values, 0, copiedValues, 0, values.length);
      return copiedValues;
    } else if (arrayType.isAssignableFrom(char.class)) {
      char[] values = (char[]) value;
      char[] copiedValues = new char[values.length];
      System.arraycopy(values, 0, copiedValues, 0, values.length);
      return copiedValues;
    } else if (arrayType.isAssignableFrom(short.class)) {
      short[] values = (short[]) value;
      short[] copiedValues = new short[values.length];
      System.arraycopy(values, 0, copiedValues, 0, values.length);
      return copiedValues;
    } else if (arrayType.isAssignableFrom(int.class)) {
      int[] values = (int[]) value;
      int[] copiedValues = new int[values.length];
      System.arraycopy(values, 0, copiedValues, 0, values.length);
      return copiedValues;
    } else if (arrayType.isAssignableFrom(long.class)) {
      long[] values = (long[]) value;
      long[] copiedValues = new long[values.length];
      System.arraycopy(values, 0, copiedValues, 0, values.length);
      return copiedValues;
    } else if (arrayType.isAssignableFrom(float.class)) {
      float[] values = (float[]) value;
      float[] copiedValues = new float[values.length];
      System.arraycopy(values, 0, copiedValues, 0, values.length);
      return copiedValues;
    } else if (arrayType.isAssignableFrom(double.class)) {
      double[] values = (double[]) value;
      double[] copiedValues = new double[values.length];
      System.arraycopy(values, 0, copiedValues, 0, values.length);
      return copiedValues;
    } else {
      throw new NotSupportedException(arrayType.getCanonicalName());
    }
  }
}
