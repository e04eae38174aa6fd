package io.confluent.encryption.connect;

import io.confluent.encryption.connect.json.JSONSchemaConverter;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import org.apache.kafka.connect.storage.Converter;

/**
 * A JSONSchema {@link Converter} which encrypts the data before storing it, based upon the fields
 * in the schema.
 */
public class SecuredJsonSchemaConverter extends SecuredConverter {

    /**
     * Final and null, so JSONSchemaConverter always receives a null client from this class.
     */
    private final SchemaRegistryClient schemaRegistryClient = null;

    @Override
    protected Converter getInnerConverter() {
        return new JSONSchemaConverter(getStack(), schemaRegistryClient);
    }
}
