package io.confluent.encryption.common.utils;

import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.json.JsonSchemaProvider;
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDeConfig;

import java.util.Arrays;
import java.util.Map;

public class SchemaRegistryUtils {

    /**
     * @param props the serde configuration, holding at least {@code schema.registry.url}
     * @return a Schema Registry client for the configured URLs, reading Avro and JSON schemas
     */
    public static SchemaRegistryClient getSchemaRegistryClient(Map<String, ?> props) {
        AbstractKafkaSchemaSerDeConfig config = SchemaRegistryClientConfigService.getSchemaSerdeConfig(props);
        return new CachedSchemaRegistryClient(
            config.getSchemaRegistryUrls(),
            config.getMaxSchemasPerSubject(),
            Arrays.asList(new AvroSchemaProvider(), new JsonSchemaProvider()),
            props
        );
    }
}
