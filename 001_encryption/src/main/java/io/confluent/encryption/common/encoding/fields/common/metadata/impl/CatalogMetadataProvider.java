/*
 * Provides field metadata from a catalog in the metadata schema rather than from the record
 * schema. At construction it builds a map from field name to raw properties. The source is the
 * schema's "catalog" property when present, otherwise the metadata schema's own fields. Record
 * fields are then matched to entries by name alone.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.metadata.Metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CatalogMetadataProvider extends DefaultMetadataProvider {

  /**
   * Field name mapped to raw properties, filled once in the constructor and only read afterwards.
   */
  private final Map<String, Map<String, Object>> allMetadata = new HashMap<>();

  @Override
  public SecuredSchema getObjectSchema() {
    // Returns the record schema the metadata applies to.
    return objectSchema;
  }

  public CatalogMetadataProvider(
      SecuredSchema objectSchema,
      SecuredSchema metadataSchema,
      int id,
      String subject) {
    super(objectSchema, metadataSchema, id, subject);

    // Each catalog value must be a map, or the cast inside the loop throws ClassCastException.
    if (metadataSchema.getProperties().containsKey("catalog")) {
      Map<String, Object> catalog =
          (Map<String, Object>) metadataSchema.getProperties().get("catalog");
      catalog.forEach((k, v) -> {
        Map<String, Object> values = (Map<String, Object>) v;
        allMetadata.put(k, values);
      });
    }
    else {
      List<SecuredSchema.Field> catalog = metadataSchema.getFields();
      catalog.forEach(field -> {
        allMetadata.put(field.getName(), field.getProperties());
      });
    }
  }

  @NotNull
  @Override
  public Iterator<Metadata> iterator() {
    // Walks catalog entries rather than record fields, so it can yield metadata for names the
    // record lacks. Entries without an encrypt or tokenize marker yield null and are skipped.
    List<Metadata> metadataList = new ArrayList<>();
    allMetadata.forEach((k, v) -> {
      Metadata metadata = getMetadata(k, v);
      if (metadata != null) {
        metadataList.add(metadata);
      }
    });
    return metadataList.iterator();
  }

  @Override
  protected Map<String, Object> doGetMetadata(SecuredSchema.Field field) {
    // An unmatched field name gives null, which the base class turns into no metadata.
    return allMetadata.getOrDefault(field.getName(), null);
  }
}
