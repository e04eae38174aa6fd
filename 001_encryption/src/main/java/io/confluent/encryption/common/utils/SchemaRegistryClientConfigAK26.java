/*
 * Its nested Factory is registered as a SchemaRegistryClientConfigFactory service, so the
 * ServiceLoader lookup in SchemaRegistryClientConfigService can pick it when the target is AK26;
 * the config itself uses the base ConfigDef unchanged.
 */
package io.confluent.encryption.common.utils;

import com.google.auto.service.AutoService;

import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDeConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

/**
 * Schema Registry serde configuration for the {@link SchemaRegistryClientConfigService.Target#AK26}
 * binding target.
 */
class SchemaRegistryClientConfigAK26 extends AbstractKafkaSchemaSerDeConfig {

    /**
     * Built once when the class loads and shared by all instances.
     */
    private static final ConfigDef config = baseConfigDef();

    public SchemaRegistryClientConfigAK26(Map<?, ?> props) {
        super(config, props);
    }

    @AutoService(SchemaRegistryClientConfigFactory.class)
    public static class Factory implements SchemaRegistryClientConfigFactory {

        @Override
        public AbstractKafkaSchemaSerDeConfig get(Map<?, ?> props) {
            return new SchemaRegistryClientConfigAK26(props);
        }

        @Override
        public SchemaRegistryClientConfigService.Target getVersionEnum() {
            return SchemaRegistryClientConfigService.Target.AK26;
        }

    }

}
