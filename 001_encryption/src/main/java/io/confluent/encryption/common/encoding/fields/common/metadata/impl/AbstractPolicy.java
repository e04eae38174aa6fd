/*
 * Resolves and caches metadata providers, which tell the encoders which fields of a record schema
 * carry encryption or tokenization metadata, by fetching metadata schemas from a schema registry.
 * configure must run before any lookup: it stores the registry client, makes sure the client can
 * parse Avro, and builds the classifications provider. Lookups without usable headers ask the
 * subclass for a metadata subject and take its latest registered version. Lookups with an
 * "id:subject" header fetch that exact version, and id 0 selects metadata embedded in the record
 * schema. Both cache maps share one key, and each lookup path writes to both.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.avro.AvroSecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.classifications.Classifications;
import io.confluent.encryption.common.encoding.fields.common.classifications.ClassificationsProvider;
import io.confluent.encryption.common.encoding.fields.common.classifications.ClassificationsProviderFactory;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataPolicy;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataProvider;
import io.confluent.encryption.serializers.utils.HeadersUtils;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaMetadata;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPolicy implements MetadataPolicy {

  static final Logger LOGGER = LoggerFactory.getLogger(AbstractPolicy.class);

  /**
   * Set by configure and cleared by close. A cache miss made while it is null cannot reach the
   * registry.
   */
  private SchemaRegistryClient schemaRegistry;
  private ClassificationsProvider classificationsProvider;

  /**
   * Cache key (metadata subject joined with object subject) mapped to the provider used for
   * header-less lookups.
   */
  private final Map<String, MetadataProvider> metadataProviders = new HashMap<>();
  /**
   * Same cache key, then metadata schema id, mapped to the provider built for that exact version.
   */
  private final Map<String, Map<Integer, MetadataProvider>> versionedMetadataProviders
      = new HashMap<>();
  /**
   * Builds a provider from the record schema, the metadata schema, its id and its subject.
   * Subclasses pass a constructor reference to pick the provider type.
   */
  private final MetadataSupplier metadataSupplier;

  /**
   * Returns null when configure has not run or no classifications provider was built.
   */
  protected Classifications getLatestClassifications() {
    return (classificationsProvider != null) ? classificationsProvider.getLatestClassifications()
            : null;
  }

  protected AbstractPolicy(MetadataSupplier metadataSupplier) {
    this.metadataSupplier = metadataSupplier;
  }

  protected AbstractPolicy() {
    // The default supplier creates providers that read metadata from the metadata schema's own
    // fields.
    this.metadataSupplier = DefaultMetadataProvider::new;
  }

  @Override
  public void close() {
    // Drops the registry client and both caches, so configure must run again before further
    // lookups.
    this.schemaRegistry = null;
    metadataProviders.clear();
    versionedMetadataProviders.clear();
  }

  @Override
  public void configure(String configurationPrefix,
                        Map<String, ?> properties,
                        SchemaRegistryClient schemaRegistry) {
    this.schemaRegistry = schemaRegistry;

    // Metadata schemas are cast to Avro schemas below, so the client needs an Avro provider.
    // computeIfAbsent leaves an already registered provider in place.
    if (this.schemaRegistry instanceof CachedSchemaRegistryClient) {
      final CachedSchemaRegistryClient cachedSchemaRegistryClient
              = (CachedSchemaRegistryClient) this.schemaRegistry;
      cachedSchemaRegistryClient.getSchemaProviders()
              .computeIfAbsent("AVRO", key -> new AvroSchemaProvider());
    }

    this.classificationsProvider =
        ClassificationsProviderFactory.getProvider(configurationPrefix, properties, schemaRegistry);
  }

  /**
   * Synchronized because both caches are plain HashMaps. The header overload holds the same
   * monitor and re-enters here.
   */
  @Override
  public synchronized MetadataProvider getMetadataProvider(
      String topic,
      String subject,
      SecuredSchema objectSchema) {

    final String metadataSubject = getMetaDataSubject(topic, subject, objectSchema);
    final String key = createCacheKey(subject, metadataSubject);
    // Only the first call for a key contacts the registry. Later calls return the cached provider
    // even if a newer metadata version has been registered since.
    return metadataProviders.computeIfAbsent(key, k -> {
      try {
        LOGGER.info("Getting metadata for '{}'.", metadataSubject);
        // The latest version's id is used both to fetch the schema and as the provider id written
        // into headers.
        SchemaMetadata metadataSchema = schemaRegistry.getLatestSchemaMetadata(metadataSubject);
        final var metadataId = metadataSchema.getId();

        final var schema = schemaRegistry.getSchemaBySubjectAndId(metadataSubject, metadataId);
        if (schema == null) {
          final String msg = "No metadata found for subject '{}'.";
          LOGGER.error(msg, metadataSubject);
          throw new RuntimeException("Metadata not found." + metadataSubject);
        }
        // Header-less lookups get the latest classifications, not ones taken from headers.
        MetadataProvider metadataProvider = metadataSupplier.get(objectSchema,
                new AvroSecuredSchema((Schema)schema.rawSchema()),
                metadataId,
                metadataSubject)
            .setClassifications(classificationsProvider.getLatestClassifications());
        // Also filed under its id, so a later header that names this id reuses the same provider
        // without another registry call.
        versionedMetadataProviders.computeIfAbsent(k,
            s -> new HashMap<>())
            .put(metadataProvider.getId(), metadataProvider);
        return metadataProvider;
      } catch (IOException | RestClientException e) {
        LOGGER.error("Error getting metadata for topic '{}'.", topic, e);
        // Checked registry errors become unchecked. Because the mapping function throws,
        // computeIfAbsent stores nothing, and the next call retries.
        throw new RuntimeException(e);
      }
    });
  }

  private String createCacheKey(String subject, String metadataSubject) {
    // Plain concatenation: metadata subject "orders-metadata" and subject "orders-value" give
    // "orders-metadataorders-value".
    return metadataSubject + subject;
  }

  @Override
  public synchronized MetadataProvider getMetadataProvider(
      String topic,
      Headers headers,
      String subject,
      SecuredSchema objectSchema,
      boolean forKey) {

    // Each malformed or absent header case falls back to the name-based lookup.
    if (headers == null) {
      return getMetadataProvider(topic, subject, objectSchema);
    }
    // The expected value is "id:subject". For example, "5:orders-metadata" gives id 5 and subject
    // "orders-metadata".
    final String metadata = HeadersUtils.getString(headers, METADATA_HEADER_KEY, forKey);
    if (StringUtils.isEmpty(metadata)) {
      return getMetadataProvider(topic, subject, objectSchema);
    }
    // A subject that itself contains ':' splits into more than two parts and also falls back.
    final String[] data = metadata.split(":");
    if (data.length != 2) {
      return getMetadataProvider(topic, subject, objectSchema);
    }
    // A non-numeric id throws NumberFormatException, which is not caught here.
    int metadataId = Integer.parseInt(data[0]);
    // Id 0 marks metadata embedded in the record schema. Such providers are built fresh on each
    // call and never cached.
    if (metadataId == 0) {
      return new EmbeddedMetadataProvider(objectSchema)
          .setClassifications(classificationsProvider.getLatestClassifications());
    }

    return getMetadataProvider(metadataId, data[1], subject, objectSchema, headers, forKey);
  }

  /**
   * Fetches the exact metadata version named by a header. Classifications are read from the same
   * headers rather than taken as the latest.
   */
  protected MetadataProvider getMetadataProvider(
      int id, String metaDataSubject, String subject, SecuredSchema objectSchema, Headers headers,
      boolean forKey) {
    final String key = createCacheKey(subject, metaDataSubject);

    // Looks up by id inside the per-key map, so each distinct version is fetched from the registry
    // once.
    return versionedMetadataProviders.computeIfAbsent(
        key,
        d -> new HashMap<>()).computeIfAbsent(id, i -> {
      try {
        final var metadataSchema = schemaRegistry.getSchemaBySubjectAndId(metaDataSubject, i);
          MetadataProvider provider = metadataSupplier.get(objectSchema,
                  new AvroSecuredSchema((Schema)metadataSchema.rawSchema()),
                  id, metaDataSubject)
              .setClassifications(classificationsProvider.getClassifications(headers, forKey));
          // putIfAbsent keeps an existing default. A versioned provider becomes the header-less
          // default only when none was cached for this key yet.
          metadataProviders.putIfAbsent(key, provider);
          return provider;
      } catch (IOException | RestClientException e) {
        LOGGER.error("Error getting metadata for '{}' id '{}'.", metaDataSubject, id, e);
        // As above, a failure leaves no cache entry, so the lookup is retried next time.
        throw new RuntimeException(e);
      }
    });

  }

  /**
   * Subclasses decide the metadata subject name from the topic, the subject or the record schema.
   */
  protected abstract String getMetaDataSubject(
      String topic,
      String subject,
      SecuredSchema objectSchema);

  /**
   * Matches the four-argument provider constructors, so they can be passed as ::new references.
   */
  public interface MetadataSupplier {

    MetadataProvider get(SecuredSchema objectSchema,
                         SecuredSchema metadataSchema,
                         int metadataId,
                         String metadataSubject);
  }
}
