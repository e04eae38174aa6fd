package io.confluent.encryption.common.tokenization.tokenizer.types;

import io.confluent.encryption.common.exceptions.InvalidCastException;

/**
 * Class used to hold intermediate values for payload being detokenized or tokenized.
 */
public class Value {

  /**
   * Instance of a null Value. To indicate that the type is a null.
   */
  public static final Value NULL_VALUE = new Value(null);

  private final Object value;

  public boolean isNull() {
    return value == null;
  }

  public <T> boolean isType(Class<T> type) {
    // False for a null value whatever the type, so null never passes a type check.
    return value != null && type.isAssignableFrom(value.getClass());
  }

  @SuppressWarnings("unchecked")
  public <T> T cast(Class<T> type) {

    if (isType(type)) {
      return (T) value;
    }

    // A null value reports Void as its source type.
    throw new InvalidCastException(isNull() ? Void.class : value.getClass(), type);
  }

  public Value(Object value) {this.value = value;}

  public Object getValue() {
    return this.value;
  }
}
