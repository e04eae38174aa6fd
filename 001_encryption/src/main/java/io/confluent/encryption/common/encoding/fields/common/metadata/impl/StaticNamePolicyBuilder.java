/*
 * Builds a StaticNamePolicy whose properties hold a fixed metadata subject name under
 * StaticNamePolicyCfg.METADATA_NAME. newBuilder starts the chain, and withSubjectName sets the
 * name.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import java.util.Map;
import java.util.Objects;

public class StaticNamePolicyBuilder extends AbstractPolicyBuilder<StaticNamePolicy> {

  private String subjectName;

  public StaticNamePolicyBuilder withSubjectName(String subjectName) {
    this.subjectName = subjectName;
    return this;
  }

  /**
   * Protected, so instances come from newBuilder or from subclasses.
   */
  protected StaticNamePolicyBuilder() {
    ;
  }

  public static StaticNamePolicyBuilder newBuilder() {
    return new StaticNamePolicyBuilder();
  }

  @Override
  protected void buildProperties(Map<String, Object> properties) {
    // Throws NullPointerException if withSubjectName was never called or was given null.
    Objects.requireNonNull(this.subjectName);
    properties.put(StaticNamePolicyCfg.METADATA_NAME, subjectName);
  }

  @Override
  protected StaticNamePolicy getInstance() {
    return new StaticNamePolicy();
  }

}
