/*
 * Builds the classifications provider for a configuration prefix. A class named under the
 * provider-class setting is obtained through ScopeRegistry and configured with the same prefix,
 * properties and schema registry client. When nothing is returned, a
 * DefaultClassificationsProvider is configured instead.
 */
package io.confluent.encryption.common.encoding.fields.common.classifications;

import io.confluent.encryption.common.configuration.ScopeRegistry;
import io.confluent.encryption.common.encoding.fields.common.classifications.impl.DefaultClassificationsProvider;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassificationsProviderFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClassificationsProviderFactory.class);

    public static ClassificationsProvider getProvider(
        String prefix,
        Map<String, ?> properties,
        SchemaRegistryClient schemaRegistry
    ) {
        final ClassificationsProvider instance = new ScopeRegistry().getOrCreate(
            prefix, ClassificationsProviderFactoryCfg.PROVIDER_CLASS, properties
        );

        // A null instance means no provider was resolved for this prefix; the default provider
        // then reads its own subject setting from the same properties.
        if (instance == null) {
            LOGGER.info("No classifications provider specified, falling back to default provider.");
            return new DefaultClassificationsProvider().configure(prefix, properties, schemaRegistry);
        }

        // Any failure while configuring, errors included, is logged with the provider's class and
        // rethrown wrapped in an unchecked exception.
        try {
            instance.configure(prefix, properties, schemaRegistry);
            return instance;
        } catch (Throwable e) {
            LOGGER.error("Error instantiating class '{}'", instance.getClass(), e);
            throw new RuntimeException(e);
        }
    }
}
