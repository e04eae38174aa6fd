/*
 * Supplies the metadata entries for a secured schema. It can be iterated over its Metadata, looked
 * up per schema field, tied to classifications, and written to record headers for either the key
 * or the value.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.classifications.Classifications;

import org.apache.kafka.common.header.Headers;

public interface MetadataProvider
    extends Iterable<Metadata> {

  /**
   * Set the classifications used by this provider.
   *
   * @param classifications The classifications reference
   */
  MetadataProvider setClassifications(Classifications classifications);

  SecuredSchema getObjectSchema();

  int getId();

  String getSubject();

  void toHeader(Headers headers, boolean forKey);

  Metadata getMetadata(SecuredSchema.Field field);
}
