/*
 * Holds how a payload was serialized: a format kind, plus the parsed schema and schema id when the
 * bytes refer to a registry schema.
 */
package io.confluent.encryption.ksql;

import io.confluent.encryption.serializers.internal.SerializationTypes;
import io.confluent.kafka.schemaregistry.ParsedSchema;

public class SerializationType {
    private final ParsedSchema schema;
    private final SerializationTypes type;
    private final int schemaId;

    public ParsedSchema getSchema() {
        return schema;
    }

    public SerializationTypes getType() {
        return type;
    }

    public int getSchemaId() {
        return schemaId;
    }

    public SerializationType(final ParsedSchema schema,
                             final int schemaId,
                             final SerializationTypes type) {
        this.schema = schema;
        this.schemaId = schemaId;
        this.type = type;
    }

    /**
     * Used for payloads with no registry schema; the schema is null and the id is 0, so callers
     * must check the type before using either.
     */
    public SerializationType(final SerializationTypes type) {
        this.schema = null;
        this.type = type;
        this.schemaId = 0;
    }
}
