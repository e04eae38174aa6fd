/*
 * Resolver that ignores the topic and returns the name it was given unchanged.
 */
package io.confluent.encryption.common.dynamic.impl;

import io.confluent.encryption.common.dynamic.NameResolver;

public class DefaultNameResolver implements NameResolver {

  @Override
  public String resolve(String nameToResolve, String topicName) {
    return nameToResolve;
  }
}
