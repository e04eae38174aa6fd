/*
 * Chooses an authorizer by reading a configured class name, first under a prefixed key and then
 * under the plain key. It asks the execution context's registry to create that class. With neither
 * key set, it falls back to a default authorizer.
 */
package io.confluent.encryption.common.authorizer;

import io.confluent.encryption.common.authorizer.internal.DefaultAuthorizer;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import java.util.Map;

/**
 * Provides the {@link Authorizer} configured by {@code authorizer.class} (a class name or an alias),
 * or the {@link DefaultAuthorizer} when none is configured.
 */
public class AuthorizerProvider {

  public static final String AUTHORIZER_CLASS = "authorizer.class";

  public static Authorizer getAuthorizer(String prefix, Map<String, ?> properties,
      EncodingExecutionContext executionContext) {
    // For prefix "value", the key tried first is "value.authorizer.class"; only when that key is
    // absent is the unprefixed key consulted.
    final String prefixedKey = prefix + "." + AUTHORIZER_CLASS;
    return properties.containsKey(prefixedKey)
        ? createAuthorizer(prefixedKey, properties, executionContext)
        : getAuthorizer(properties, executionContext);
  }

  public static Authorizer getAuthorizer(Map<String, ?> properties,
      EncodingExecutionContext executionContext) {
    return createAuthorizer(AUTHORIZER_CLASS, properties, executionContext);
  }

  private static Authorizer createAuthorizer(String key, Map<String, ?> properties,
      EncodingExecutionContext executionContext) {
    final Object value = properties.get(key);
    if (value == null) {
      return new DefaultAuthorizer();
    }
    final String classType = value.toString();
    // The configured text is passed both as the registry entry name and as the class to load.
    return executionContext.getRegistry().getOrCreateClass(classType, classType, properties);
  }
}
