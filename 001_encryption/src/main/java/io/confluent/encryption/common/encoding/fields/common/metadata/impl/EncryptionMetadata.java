/*
 * Metadata for a field marked for encryption. It reports "encrypt" as its property key, and name,
 * properties and field path come from the base class.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import java.util.Map;

public class EncryptionMetadata extends AbstractMetadata {

  public EncryptionMetadata(String name, Map<String, Object> properties) {
    super(name, properties);
  }

  @Override
  public String getPropertyKeyName() {
    return "encrypt";
  }
}
