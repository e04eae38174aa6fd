/*
 * Exposes a Connect Struct through the ObjectWrapper interface by field name. Reads wrap nested
 * lists, maps and Structs so callers can walk into them, and writes unwrap StructWrapper values.
 * copy gives an independent recursive copy of the record.
 */
package io.confluent.encryption.connect.json;

import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Struct;

public class StructWrapper implements ObjectWrapper<Object> {

  private final Struct record;

  public StructWrapper(final Struct record) {
    this.record = record;
  }

  @Override
  public Struct getRecord() {
    return record;
  }

  @Override
  public Object get(final Object fieldId) {
    // The field id is turned into a field name with toString, so any id type whose text matches a
    // field name works.
    final Object value = record.get(fieldId.toString());
    if (value instanceof List<?>) {
      // ListWrapper and MapWrapper hold copies, so changes made to them reach the record only when
      // written back with put.
      return new ListWrapper((List<?>) value);
    } else if (value instanceof Map) {
      return new MapWrapper((Map<?, ?>) value);
    } else if (value instanceof Struct) {
      return new StructWrapper((Struct) value);
    } else {
      return value;
    }
  }

  @Override
  public void put(final Object fieldId, final Object value) {
    if (value instanceof StructWrapper) {
      record.put(fieldId.toString(), ((StructWrapper) value).getRecord());
    } else {
      record.put(fieldId.toString(), value);
    }
  }

  @Override
  public StructWrapper copy(final ParsedSchema schema) {
    // The schema argument plays no part; the copy keeps the record's own schema.
    return new StructWrapper(deepCopy(record));
  }

  @Override
  public String getTypeName() {
    return record.schema().name();
  }

  private Struct deepCopy(final Struct src) {
    Struct dst = new Struct(src.schema());
    src.schema().fields().forEach(f -> {
      final Object value = src.get(f);
      // Null fields are skipped, which leaves them unset in the new Struct.
      if (value == null) {
        return;
      }
      dst.put(f.name(), deepCopy(value));
    });
    return dst;
  }

  private Object deepCopy(Object src) {
    if (src instanceof Struct) {
      return deepCopy((Struct)src);
    } else if (src instanceof List) {
      List<Object> dstList = new ArrayList<>();
      ((List<?>)src).forEach(v -> {
        dstList.add(deepCopy(v));
      });
      return dstList;
    } else if (src instanceof Map) {
      Map<Object, Object> dstMap = new HashMap<>();
      ((Map<?, ?>)src).forEach((k, v) -> {
        dstMap.put(k, deepCopy(v));
      });
      return dstMap;
    }
    // Values other than Struct, List and Map are returned as is, so the copy shares them with the
    // source.
    return src;
  }
}
