package io.confluent.encryption.common.crypto.cipher;

import java.util.Map;

/**
 * A ready-made set of cipher provider configurations.
 */
public interface Stack {

  String getName();

  /**
   * Returns the provider configuration of this stack, a mutable map.
   *
   * @param serializerPrefix the serializer prefix, or null or empty
   */
  Map<String, Object> getConfiguration(String serializerPrefix);
}
