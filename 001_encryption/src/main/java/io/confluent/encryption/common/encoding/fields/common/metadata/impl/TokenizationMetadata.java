/*
 * Metadata variant with the property key name "tokenize"; name and properties pass unchanged to
 * AbstractMetadata.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import java.util.Map;

public class TokenizationMetadata extends AbstractMetadata {

  @Override
  public String getPropertyKeyName() {
    return "tokenize";
  }

  public TokenizationMetadata(String name, Map<String, Object> properties) {
    super(name, properties);
  }

}
