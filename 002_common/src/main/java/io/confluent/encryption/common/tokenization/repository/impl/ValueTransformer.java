package io.confluent.encryption.common.tokenization.repository.impl;

/**
 * Transforms values on their way into a nested repository and restores them on the way out.
 * A transformer is deterministic and {@link #restore(String)} inverts {@link #transform(String)};
 * the default is the identity in both directions.
 */
public interface ValueTransformer {

  /**
   * Returns the form of the value that is stored.
   */
  default String transform(String value) {
    return value;
  }

  /**
   * Returns the value of a stored form.
   */
  default String restore(String storedValue) {
    return storedValue;
  }
}
