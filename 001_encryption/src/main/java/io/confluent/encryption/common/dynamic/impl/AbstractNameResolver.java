/*
 * Base resolver that calls the topic-based resolve only when the name is a resolve trigger and
 * returns any other name unchanged.
 */
package io.confluent.encryption.common.dynamic.impl;

import io.confluent.encryption.common.dynamic.NameResolver;
import io.confluent.encryption.common.dynamic.NameResolvers;

public abstract class AbstractNameResolver implements NameResolver {

  @Override
  public String resolve(String nameToResolve, String topicName) {
    return
        (NameResolvers.shouldResolve(nameToResolve))
            ? resolve(topicName)
            : nameToResolve;
  }

  protected abstract String resolve(String topicName);


}
