package io.confluent.encryption.common.encoding.fields.common.metadata;

import java.util.Map;

/**
 * Per-field metadata, as returned by MetadataProvider for a schema field.
 */
public interface Metadata {

  /**
   * The metadata name.
   *
   * @return the name
   */
  String getName();

  /**
   * The metadata property key name.
   *
   * @return the property key name
   */
  String getPropertyKeyName();

  /**
   * The field path of the metadata.
   *
   * @return the metadata field path
   */
  String getFieldPath();

  /**
   * The metadata properties.
   *
   * @return the metadata properties
   */
  Map<String, Object> getProperties();

  Map<String, Object> getCustomProperties();
}
