/*
 * Supplies named configurations, either from the settings it was configured with or, when a schema
 * registry URL is set, from the "configuration" property of the latest schema under that name.
 * configure must run first: it stores the non-null settings as strings, records whether a registry
 * URL is present and, if so, builds the registry client. Registry lookups are kept in a bounded
 * cache keyed by name, so repeated requests within the expiry window skip the registry.
 */
package io.confluent.encryption.common.configuration.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.confluent.encryption.common.configuration.ConfigurationProvider;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.SchemaMetadata;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDe;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SRConfigurationProvider extends AbstractKafkaSchemaSerDe implements ConfigurationProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(SRConfigurationProvider.class);

    private static final String CONFIGURATION_KEY = "configuration";
    /**
     * Holds at most 100 names; each entry expires a fixed number of seconds after it is written,
     * 3600 with the no-argument constructor.
     */
    private final Cache<String, Map<String,String>> cache;

    public boolean hasSRURL;
    public Map<String, String> configuration;

    public SchemaRegistryClient getSrClient () {
        return schemaRegistry;
    }

    public void setSrClient (SchemaRegistryClient srClient) {
        schemaRegistry = srClient;
    }

    public SRConfigurationProvider(int expiry) {
        cache =
                CacheBuilder.newBuilder()
                        .maximumSize(100)
                        .expireAfterWrite(expiry, TimeUnit.SECONDS)
                        .build();
    }

    public SRConfigurationProvider() {
        this(3600);
    }

    @Override
    public Map<String, String> getConfiguration(String configurationName) {
        // Without a registry URL the name is ignored and the whole configure map is returned,
        // which ConfigurationProvider then lays over the caller's settings; before configure runs
        // this is null.
        if (! hasSRURL) {
            return configuration;
        }
        // Perform a lookup using the cache backed by SR.
        try {
            return cache.get(configurationName, () -> {
                try {
                    // Always reads the latest version registered under the subject given by
                    // configurationName.
                    SchemaMetadata schemaMetadata = schemaRegistry.getLatestSchemaMetadata(configurationName);
                    ParsedSchema parsedSchema = schemaRegistry.getSchemaById(schemaMetadata.getId());
                    Schema rawSchema = (Schema) parsedSchema.rawSchema();
                    Object configuration = rawSchema.getObjectProp(CONFIGURATION_KEY);
                    // A missing or non-map property yields an empty map, which is cached like any
                    // other result.
                    if (! (configuration instanceof Map)) {
                        LOGGER.error("Configuration is empty.");
                        return new HashMap<>();
                    }
                    return (Map<String,String>)configuration;
                } catch (IOException | RestClientException e) {
                    LOGGER.error("Error getting configuration from subject '{}'.",
                            configurationName, e);
                    // Rethrowing makes the Guava cache wrap the error in an ExecutionException and
                    // store nothing, so a later call for the same name retries the registry.
                    throw e;
                }
            });
        } catch (ExecutionException e) {
            LOGGER.error("Error getting configuration from subject '{}'.",
                    configurationName, e);
            // A null result makes ConfigurationProvider apply no overrides.
            return null;
        }
    }

    @Override
    public void configure(Map<String, ?> map) {

        // Remove null configurations.
        final Map<String, Object> values = map
                .entrySet()
                .stream()
                .filter(e -> e.getValue() != null )
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Values are turned into strings so the map fits the Map<String,String> returned by
        // getConfiguration.
        configuration = values.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry-> entry.getValue().toString()));

        // Tested on the unfiltered map, so a key present with a null value still sets this flag.
        hasSRURL = map.containsKey("schema.registry.url");

        if (!hasSRURL) {
            return;
        }
        final SRConfigurationProviderConfig config = new SRConfigurationProviderConfig(values);
        try {
            // Builds the registry client from the schema registry settings; failures are logged
            // and rethrown so configuration does not complete.
            super.configureClientProperties(config, new AvroSchemaProvider());
        } catch (Throwable t) {
            LOGGER.error("Error configuring SR.", t);
            throw t;
        }
    }
}
