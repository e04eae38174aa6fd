/*
 * Two-way string lookup: value by id, id by value, and pair storage.
 */
package io.confluent.encryption.common.tokenization.repository.impl.cache;

public interface Cache {

  String getById(String id);

  String getByValue(String value);

  void set(String id, String value);
}
