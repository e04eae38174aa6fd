/*
 * Models one field's metadata entry. It keeps the field name and its property map, exposes the
 * nested "custom" map, and derives a field path from that map, falling back to a path built from
 * the name. Subclasses only supply the property key name.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import io.confluent.encryption.common.encoding.fields.common.metadata.Metadata;

import java.util.Map;

public abstract class AbstractMetadata implements Metadata {

  /**
   * Key inside the "custom" map whose value, when present, replaces the default field path.
   */
  public static final String PATH_KEY = "field.path";

  private final String name;
  private final Map<String, Object> properties;
  private final Map<String, Object> customProperties;
  /**
   * Not final because the constructor may assign it twice: first from the custom map, then from
   * the fallback.
   */
  private String fieldPath;

  @Override
  public String getFieldPath() {
    return fieldPath;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Map<String, Object> getCustomProperties() {
    return customProperties;
  }

  @Override
  public Map<String, Object> getProperties() {
    return properties;
  }

  protected AbstractMetadata(String name, Map<String, Object> properties) {
    this.properties = properties;
    this.name = name;
    // A "custom" entry that is not a map fails this cast with a ClassCastException.
    this.customProperties = (Map<String, Object>) properties.get("custom");
    this.fieldPath = this.customProperties != null
            ? (String) this.customProperties.get(PATH_KEY)
            : null;
    // Fallback path: a field named "ssn" with no custom path gets "//ssn".
    if (this.fieldPath == null) {
      this.fieldPath = "//" + name;
    }
  }
}
