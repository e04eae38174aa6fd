/*
 * Exposes one Avro record field through the SecuredSchema.Field view, reading its name, nested
 * schema and custom properties straight from the wrapped Schema.Field.
 */
package io.confluent.encryption.common.encoding.fields.avro;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;

import java.util.Map;

import org.apache.avro.Schema;

public class AvroFieldSecuredSchema implements SecuredSchema.Field {

    private final Schema.Field field;

    public AvroFieldSecuredSchema(Schema.Field field) {
        this.field = field;
    }

    @Override
    public String getName() {
        return this.field.name();
    }

    @Override
    public SecuredSchema getSchema() {
        // A new AvroSecuredSchema is built on every call.
        return new AvroSecuredSchema(this.field.schema());
    }

    @Override
    public Map<String, Object> getProperties() {
        // These are the field's own object-typed custom properties, not those of its schema.
        return this.field.getObjectProps();
    }
}
