/*
 * Loads classification trees from the schema registry and caches them per subject and schema id.
 * configure must run first: it stores the client and the subject setting, and an empty or missing
 * subject makes both lookups return null. Header lookups read the "id:subject" key stored with a
 * record and fetch that exact version. When no key is present, they fall back to the latest
 * version of the configured subject.
 */
package io.confluent.encryption.common.encoding.fields.common.classifications.impl;

import io.confluent.encryption.common.configuration.Aliases;
import io.confluent.encryption.common.encoding.fields.common.classifications.Classifications;
import io.confluent.encryption.common.encoding.fields.common.classifications.ClassificationsProvider;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaMetadata;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.avro.Schema;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aliases({"DefaultClassifications", "DefaultClassificationsProvider"})
public class DefaultClassificationsProvider implements ClassificationsProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultClassificationsProvider.class);

    // Written once under the lock and read without it; volatile makes the fully built instance
    // visible to other threads after the first load.
    private volatile Classifications latestClassifications;
    // Maps subject to schema id to classifications and is guarded by this object's lock. Subjects
    // come from header keys, so they may differ from the configured one.
    private final Map<String, Map<Integer, Classifications>> classifications = new HashMap<>();

    private SchemaRegistryClient schemaRegistry;

    private String classificationsSubject;
    private boolean classificationsNotEnabled;

    @Override
    public ClassificationsProvider configure(
        String configurationPrefix,
        Map<String, ?> properties,
        SchemaRegistryClient schemaRegistryClient
    ) {
        Objects.requireNonNull(schemaRegistryClient);
        Objects.requireNonNull(properties);

        final DefaultClassificationsProviderCfg cfg = new DefaultClassificationsProviderCfg(configurationPrefix,
                properties);
        schemaRegistry = schemaRegistryClient;
        classificationsSubject = cfg.getString(DefaultClassificationsProviderCfg.SUBJECT_KEY);
        classificationsNotEnabled = StringUtils.isEmpty(classificationsSubject);
        return this;
    }

    @Override
    public Classifications getLatestClassifications() {
        // A disabled provider returns null here and in getClassifications, so callers must handle
        // a null result.
        if (classificationsNotEnabled) {
            return null;
        }
        // Double-checked locking means the registry is queried once. After a successful load the
        // latest version is kept for the life of this object, while a failure leaves the field
        // null so the next call tries again.
        if (latestClassifications == null) {
            synchronized (this) {
                if (latestClassifications == null) {
                    try {
                        // The latest metadata only supplies the id; the schema is then fetched by
                        // subject and id, and its raw form must be an Avro Schema or the cast
                        // throws.
                        final SchemaMetadata latestSchemaMetadata = schemaRegistry.getLatestSchemaMetadata(classificationsSubject);
                        final int classificationSchemaId = latestSchemaMetadata.getId();
                        final ParsedSchema classificationsSchema = schemaRegistry.getSchemaBySubjectAndId(classificationsSubject, classificationSchemaId);
                        if (classificationsSchema == null) {
                            return null;
                        }
                        latestClassifications =
                                new ClassificationsImpl(
                                        classificationsSubject,
                                        (Schema) classificationsSchema.rawSchema(),
                                        classificationSchemaId
                                );
                        // Storing the latest tree in the per-id cache lets a header naming that
                        // same id reuse it without another fetch.
                        classifications.computeIfAbsent(classificationsSubject, s -> new HashMap<>())
                                .put(classificationSchemaId, latestClassifications);
                    } catch (IOException | RestClientException e) {
                        LOGGER.error("Error retrieving classification for subject '{}'.", classificationsSubject, e);
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return latestClassifications;
    }

    @Override
    public Classifications getClassifications(
            Headers headers,
            boolean forKey
    ) {
        if (classificationsNotEnabled) {
            return null;
        }
        final ClassificationsImpl.ClassificationsKey classificationsKey = ClassificationsImpl.getKey(headers, forKey);
        if (classificationsKey == null) {
            return getLatestClassifications();
        }
        final Classifications classifications;
        // The lock guards the plain HashMaps, which getLatestClassifications also writes. The
        // registry fetch runs while the lock is held, so concurrent lookups wait for it.
        synchronized (this) {
            classifications = this
                    .classifications
                    .computeIfAbsent(classificationsKey.getSubject(), s -> new HashMap<>())
                    .computeIfAbsent(classificationsKey.getId(), id -> {
                        try {
                            final ParsedSchema classificationsSchema = schemaRegistry.getSchemaBySubjectAndId(classificationsKey.getSubject(), id);
                            // A null from the computeIfAbsent function stores no mapping, so a
                            // missing schema is fetched again on the next call with that key; a
                            // thrown exception likewise stores nothing.
                            if (classificationsSchema == null) {
                                return null;
                            }
                            return new ClassificationsImpl(
                                    classificationsKey,
                                    (Schema) classificationsSchema.rawSchema()
                            );
                        } catch (IOException | RestClientException e) {
                            LOGGER.error("Error retrieving classification for subject '{}'.", classificationsKey.getSubject(), e);
                            throw new RuntimeException(e);
                        }
                    });
        }
        return classifications;
    }
}
