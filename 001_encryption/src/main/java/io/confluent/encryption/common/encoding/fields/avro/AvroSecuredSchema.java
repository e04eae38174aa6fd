/*
 * Presents an Avro Schema through the library-neutral SecuredSchema interface, so field-encryption
 * code can walk records, collections and unions without touching Avro types. Avro's type enum is
 * translated to SecuredSchema.Type. Children such as fields, union branches and element or value
 * types are wrapped on demand in new AvroSecuredSchema or AvroFieldSecuredSchema objects. Nothing
 * is cached, so every navigation call builds fresh wrappers.
 */
package io.confluent.encryption.common.encoding.fields.avro;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.avro.Schema;

public class AvroSecuredSchema implements SecuredSchema {

    private final Schema schema;

    public Schema getSchema() {
        return this.schema;
    }

    public AvroSecuredSchema(ParsedSchema parsedSchema) {
        // The parsed schema must hold an Avro Schema as its raw schema; otherwise this cast throws
        // ClassCastException.
        this.schema = (Schema) parsedSchema.rawSchema();
    }

    public AvroSecuredSchema(Schema schema) {
        this.schema = schema;
    }

    @Override
    public String getFullName() {
        return this.schema.getFullName();
    }

    @Override
    public SecuredSchema getValueType() {
        // A MAP yields the schema of its values, and an ARRAY yields its element schema.
        if (getType() != Type.MAP) {
            return new AvroSecuredSchema(this.schema.getElementType());
        } else {
            return new AvroSecuredSchema(this.schema.getValueType());
        }
    }

    @Override
    public Type getType() {
        switch (schema.getType()) {
            // Avro records are reported as OBJECT, the interface's name for structured types.
            case RECORD: return Type.OBJECT;
            case ENUM: return Type.ENUM;
            case ARRAY: return Type.ARRAY;
            case MAP: return Type.MAP;
            case UNION: return Type.UNION;
            case FIXED: return Type.FIXED;
            case STRING: return Type.STRING;
            case BYTES: return Type.BYTES;
            case INT: return Type.INT;
            case LONG: return Type.LONG;
            case FLOAT: return Type.FLOAT;
            case DOUBLE: return Type.DOUBLE;
            case BOOLEAN: return Type.BOOLEAN;

        }
        // The only Avro type not listed above is Avro's own NULL, which lands here.
        return Type.NULL;
    }

    @Override
    public Map<String, Object> getProperties() {
        return this.schema.getObjectProps();
    }

    @Override
    public List<Field> getFields() {
        // Field order follows the Avro record definition, and each field is wrapped anew.
        return this.schema.getFields()
                .stream()
                .map(AvroFieldSecuredSchema::new)
                .collect(Collectors.toList());
    }

    @Override
    public List<SecuredSchema> getTypes() {
        // Union branches keep their declared order, so index i here matches branch i of the Avro
        // union.
        return this.schema.getTypes()
                .stream()
                .map(AvroSecuredSchema::new)
                .collect(Collectors.toList());
    }

    @Override
    public Field getField(String fieldName) {
        Schema.Field field = this.schema.getField(fieldName);
        // Avro returns null for an unknown name, and this method passes that on as null rather
        // than returning an empty wrapper.
        return field != null ? new AvroFieldSecuredSchema(field) : null;
    }
}
