package io.confluent.encryption.common.dynamic;

/**
 * Resolver interface that allows to get names of key / json schema / etc from incoming topic name.
 */
public interface NameResolver {

  /**
   * Resolves name.
   * @param nameToResolve "raw" name.
   * @param topicName topic name.
   * @return resolved name.
   */
  String resolve(String nameToResolve, String topicName);
}
