package io.confluent.encryption.common.encoding.fields.common.classifications;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.Map;

import org.apache.kafka.common.header.Headers;

/**
 * Supplies Classifications instances: either the latest one, or the one a record's headers name.
 * Returns null when disabled.
 */
public interface ClassificationsProvider {

    /**
     * Return a classifications instance for the latest schema
     */
    Classifications getLatestClassifications();

    /**
     * Get correct classifications from the input headers of a Kafka record.
     *    If the headers indicate a version of the classification, then
     * return that correct version.
     *    If the headers indicate no version of the classifications, then
     * return the latest version of the classifications
     *    If classifications are not enabled, then return null
     * @param headers input headers
     * @param forKey true if key classifications are required, false if
     *               value classifications are required
     * @return Classifications. This may be null if classifications
     *   are not used.
     */
    Classifications getClassifications(Headers headers, boolean forKey);

    /**
     * Must run before the getters. It returns the provider so the call can be chained, as the
     * factory does for the default.
     */
    ClassificationsProvider configure(
        String configPrefix,
        Map<String, ?> configuration,
        SchemaRegistryClient schemaRegistryClient);
}
