/*
 * Service contract: builds serde config from properties and names the version target it serves.
 */
package io.confluent.encryption.common.utils;

import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDeConfig;

import java.util.Map;

public interface SchemaRegistryClientConfigFactory {

    AbstractKafkaSchemaSerDeConfig get(Map<?, ?> props);

    SchemaRegistryClientConfigService.Target getVersionEnum();

}
