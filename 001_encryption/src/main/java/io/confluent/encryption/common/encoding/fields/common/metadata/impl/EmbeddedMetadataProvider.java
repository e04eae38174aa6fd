/*
 * Provider for metadata embedded in the record schema. It carries no id or subject, so it writes
 * no metadata header, and it reports the record schema as its object schema.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;

public class EmbeddedMetadataProvider extends DefaultMetadataProvider {

  @Override
  public SecuredSchema getObjectSchema() {
    return objectSchema;
  }

  public EmbeddedMetadataProvider(SecuredSchema objectSchema) {
    super(objectSchema);
  }
}
