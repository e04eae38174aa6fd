/*
 * Static-name policy whose providers read metadata from a catalog, built through the
 * CatalogMetadataProvider constructor.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import io.confluent.encryption.common.configuration.Alias;

/**
 * Uses a static metadata subject name.
 */
@Alias("CatalogPolicy")
public class CatalogPolicy extends StaticNamePolicy {

  public CatalogPolicy() {
    super(CatalogMetadataProvider::new);
  }
}
