/*
 * Presents a copied list whose Struct elements are read out as StructWrapper and whose
 * StructWrapper inputs are stored as their bare Struct, so the backing list holds only plain
 * values.
 */
package io.confluent.encryption.connect.json;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.kafka.connect.data.Struct;

public class ListWrapper extends ArrayList<Object> {

  public ListWrapper(final List<?> rec) {
    // The ArrayList copy constructor copies the given list, so later adds and sets here do not
    // reach the source list.
    super(rec);
  }

  @Override
  public Object get(final int index) {
    final Object value = super.get(index);
    // Each read makes a new wrapper around the same Struct, so field writes through it change the
    // stored element.
    return value instanceof Struct ? new StructWrapper((Struct)value) : value;
  }

  @Override
  public boolean add(final Object value) {
    return value instanceof StructWrapper
        ? super.add(((StructWrapper)value).getRecord()) : super.add(value);
  }

  @Override
  public Object set(final int index, final Object element) {
    return element instanceof StructWrapper
        ? super.set(index, ((StructWrapper)element).getRecord()) : super.set(index, element);
  }

  @Override
  public void forEach(final Consumer<? super Object> action) {
    super.forEach(value -> {
      if (value instanceof Struct) {
        action.accept(new StructWrapper((Struct)value));
      } else {
        action.accept(value);
      }
    });
  }
}
