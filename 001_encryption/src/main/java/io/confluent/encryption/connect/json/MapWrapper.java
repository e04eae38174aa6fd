/*
 * Presents a copied map whose Struct values are read out as StructWrapper and whose StructWrapper
 * inputs are stored unwrapped, so the backing map holds only plain values.
 */
package io.confluent.encryption.connect.json;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.kafka.connect.data.Struct;

public class MapWrapper extends HashMap<Object, Object> {

  public MapWrapper(final Map<?, ?> rec) {
    // The HashMap copy constructor copies the entries, so puts here do not reach the source map.
    super(rec);
  }

  @Override
  public Object get(final Object key) {
    final Object value = super.get(key);
    return value instanceof Struct ? new StructWrapper((Struct)value) : value;
  }

  @Override
  public Object put(final Object key, final Object value) {
    return value instanceof StructWrapper
        ? super.put(key, ((StructWrapper)value).getRecord()) : super.put(key, value);
  }

  @Override
  public void forEach(final BiConsumer<? super Object, ? super Object> action) {
    // Keys are passed through as they are; only values are wrapped.
    super.forEach((k, v) -> {
      if (v instanceof Struct) {
        action.accept(k, new StructWrapper((Struct)v));
      } else {
        action.accept(k, v);
      }
    });
  }
}
