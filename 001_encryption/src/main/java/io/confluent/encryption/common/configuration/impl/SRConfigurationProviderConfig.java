/*
 * Parses schema registry client settings with the standard serde definitions for
 * SRConfigurationProvider's client.
 */
package io.confluent.encryption.common.configuration.impl;

import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDeConfig;

import java.util.Map;

public class SRConfigurationProviderConfig extends AbstractKafkaSchemaSerDeConfig {

    public SRConfigurationProviderConfig(Map<?, ?> props) {
        super(baseConfigDef(), props);
    }
}
