/*
 * Reads each field's metadata from properties on the metadata schema's fields, applying
 * classifications when set. It also writes the "id:subject" header that lets a consumer fetch the
 * same metadata version. Subclasses override doGetMetadata to change where raw properties come
 * from, and getMetadata converts them through classifications or MetadataFactory. Iteration yields
 * one entry per metadata-schema field whose properties produce metadata.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.classifications.Classifications;
import io.confluent.encryption.common.encoding.fields.common.metadata.Metadata;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataPolicy;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataProvider;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.header.Headers;
import org.jetbrains.annotations.NotNull;

public class DefaultMetadataProvider implements MetadataProvider {

  protected final SecuredSchema metadataSchema;
  protected final SecuredSchema objectSchema;
  /**
   * Left at 0 and null by the one-argument constructor, so such providers write no metadata
   * header.
   */
  private int id;
  private String subject;
  private Classifications classifications;

  @Override
  public SecuredSchema getObjectSchema() {
    return metadataSchema;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public String getSubject() {
    return subject;
  }

  @Override
  public MetadataProvider setClassifications(Classifications classifications) {
    this.classifications = classifications;
    // Returns this so callers can chain it onto construction.
    return this;
  }

  public DefaultMetadataProvider(
      SecuredSchema objectSchema) {
    this.objectSchema = objectSchema;
    this.metadataSchema = objectSchema;
  }

  public DefaultMetadataProvider(
      SecuredSchema objectSchema,
      SecuredSchema metadataSchema,
      int id,
      String subject) {
    this.objectSchema = objectSchema;
    this.metadataSchema = metadataSchema;
    this.id = id;
    this.subject = subject;
  }

  @Override
  public void toHeader(Headers headers, boolean forKey) {
    if (headers == null) {
      return;
    }
    // Skipped when the subject is null or empty, and an existing header is kept. For example, id 7
    // with subject "orders-metadata" writes "7:orders-metadata", encoded with the platform default
    // charset.
    if (StringUtils.isNotEmpty(subject)) {
      HeadersUtils.setIfMissing(
          headers,
          MetadataPolicy.METADATA_HEADER_KEY,
          forKey,
          () -> String.format("%d:%s", id, subject).getBytes());
    }
    // Classifications add their own header next to the metadata header.
    if (classifications != null) {
      classifications.toHeader(headers, forKey);
    }
  }

  @Override
  public Metadata getMetadata(SecuredSchema.Field field) {
    Map<String, Object> metadata = doGetMetadata(field);
    return getMetadata(field.getName(), metadata);
  }

  protected Metadata getMetadata(String key, Map<String, Object> metadata) {
    // Classifications take over the conversion only when there are raw properties. Otherwise
    // MetadataFactory returns null for null input.
    if (metadata != null && classifications != null) {
      return classifications.apply(key, metadata);
    }
    return MetadataFactory.getMetadata(key, metadata);
  }

  /**
   * Default source: the properties attached to the field itself.
   */
  protected Map<String, Object> doGetMetadata(SecuredSchema.Field field) {
    return field.getProperties();
  }

  @NotNull
  @Override
  public Iterator<Metadata> iterator() {
    List<Metadata> metadataList = new ArrayList<>();
    List<SecuredSchema.Field> fields = metadataSchema.getFields();
    // A null or empty field list gives an empty iterator.
    if (fields != null && fields.size() > 0) {
      fields.forEach(field -> {
        Metadata metadata = getMetadata(field);
        if (metadata != null) {
          metadataList.add(metadata);
        }
      });
    }
    return metadataList.iterator();
  }
}
