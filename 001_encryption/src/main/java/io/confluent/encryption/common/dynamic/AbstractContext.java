/*
 * Base for per-configuration runtime contexts: holds the encryption stack and configuration map
 * fixed at construction and exposes both through getters for subclasses and callers.
 */
package io.confluent.encryption.common.dynamic;

import io.confluent.encryption.common.EncryptionStack;

import java.util.Map;

public abstract class AbstractContext {

  private final EncryptionStack stack;

  private final Map<String, ?> configuration;

  public EncryptionStack getStack() {
    return stack;
  }

  public Map<String, ?> getConfiguration() {
    return configuration;
  }

  protected AbstractContext(EncryptionStack stack, Map<String, ?> configuration) {
    this.stack = stack;
    this.configuration = configuration;
  }
}
