/*
 * Builder for catalog policies. It adds no properties beyond the static-name builder and only
 * changes the instance created.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import java.util.Map;

public class CatalogPolicyBuilder extends StaticNamePolicyBuilder {

  /**
   * Protected; callers obtain instances through newBuilder.
   */
  protected CatalogPolicyBuilder()  {
  }

  public static CatalogPolicyBuilder newBuilder() {
    return new CatalogPolicyBuilder();
  }

  @Override
  protected void buildProperties(Map<String, Object> properties) {
    super.buildProperties(properties);
  }

  @Override
  protected StaticNamePolicy getInstance() {
    return new CatalogPolicy();
  }
}
