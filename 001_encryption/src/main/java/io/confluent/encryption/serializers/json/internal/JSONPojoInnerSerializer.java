/*
 * Adapts the plain JSON serializer to the InnerSerializer interface. It carries no schema
 * subjects, so its only real state is the registry client, which configure sets.
 */
package io.confluent.encryption.serializers.json.internal;

import io.confluent.encryption.common.utils.SchemaRegistryUtils;
import io.confluent.encryption.serializers.internal.InnerSerializer;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.KafkaJsonSerializer;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

public class JSONPojoInnerSerializer extends KafkaJsonSerializer<Object>
        implements InnerSerializer<Object> {

    /**
     * Null until configure runs, and still null afterwards when no registry URL is given.
     */
    private SchemaRegistryClient schemaRegistryClient;

    @Override
    public String getSubjectName(
            final String topic,
            final boolean isKey,
            final Object value,
            final ParsedSchema schema
    ) {
        // Plain JSON has no schema subject here, so callers receive null, as they do for the
        // strategy below.
        return null;
    }

    @Override
    public SchemaRegistryClient getSchemaRegistryClient() {
        return schemaRegistryClient;
    }

    @Override
    public SubjectNameStrategy getSubjectNameStrategy(final boolean isKey) {
        return null;
    }

    @Override
    public void configure(Map<String, ?> props, boolean isKey) {
        super.configure(props, isKey);
        // The base serializer is configured first. A client is built only when the
        // schema.registry.url key is present; a map without that key leaves the client null.
        schemaRegistryClient =
            props.containsKey("schema.registry.url")
                ? SchemaRegistryUtils.getSchemaRegistryClient(props)
                : null;
    }

}
