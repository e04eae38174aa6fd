/*
 * Factory that getContext calls to build a context from a stack and configuration.
 */
package io.confluent.encryption.common.dynamic;

import io.confluent.encryption.common.EncryptionStack;

import java.util.Map;

public interface RuntimeContextSupplier<T extends AbstractContext> {
  T get(EncryptionStack stack, Map<String, ?> configuration);
}
