/* Stand-in for the maker's GenericContainerWithVersion, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers;

import org.apache.avro.generic.GenericContainer;

/**
 * A deserialized Avro value with the version of its writer schema under the record's subject.
 */
public class GenericContainerWithVersion {

  private final GenericContainer container;
  private final Integer version;

  public GenericContainerWithVersion(GenericContainer container, Integer version) {
    this.container = container;
    this.version = version;
  }

  public GenericContainer container() {
    return container;
  }

  public Integer version() {
    return version;
  }
}
