/*
 * Gives the field-encryption code name-based read, write and copy access to an Avro GenericRecord,
 * generated specific records included. The record's schema is captured when the wrapper is made
 * and is used for field lookups and the type name. Reads and writes go straight to the wrapped
 * record.
 */
package io.confluent.encryption.common.encoding.fields.avro;

import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificRecordBase;

public class GenericRecordWrapper<T extends GenericRecord>
        implements ObjectWrapper<GenericRecord> {

    final T record;

    /**
     * Taken from the record at construction; a copy under a new schema gets its own wrapper and
     * schema.
     */
    final Schema schema;

    public GenericRecordWrapper(T record) {
        this.record = record;
        this.schema = record.getSchema();
    }

    @Override
    public String getTypeName() {
        return this.schema.getFullName();
    }

    @Override
    public GenericRecord getRecord() {
        return this.record;
    }

    @Override
    public Object get(Object fieldId) {
        // A name absent from the schema and a field whose value is unset both come back as null,
        // so callers cannot tell the two apart.
        try {
            String fieldName = fieldId.toString();

            // if fieldId doesn't exist, schema.getField returns null
            // and if record.get(fieldId) throws a null pointer, then returns null here.
            return this.schema.getField(fieldName) == null ? null : this.record.get(fieldName);
        } catch (NullPointerException ignore) {
            return null;
        }
    }

    @Override
    public void put(Object fieldId, Object value) {
        // Writes skip the schema check that get performs, so an unknown name is left to the record
        // itself to handle or reject.
        this.record.put(fieldId.toString(), value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ObjectWrapper<GenericRecord> copy(ParsedSchema schema) {
        // based on third-party lib being used
        final T newRecord;
        // Specific records keep their generated class by copying through their own SpecificData,
        // and other records use the shared GenericData; the unchecked cast treats the copy as the
        // same T.
        if (this.record instanceof SpecificRecordBase) {
            SpecificData specificData = ((SpecificRecordBase) this.record).getSpecificData();
            newRecord = (T) specificData.deepCopy((Schema) schema.rawSchema(), this.record);
        } else {
            GenericData genericData = GenericData.get();
            newRecord = (T) genericData.deepCopy((Schema) schema.rawSchema(), this.record);
        }
        return new GenericRecordWrapper<>(newRecord);
    }
}
