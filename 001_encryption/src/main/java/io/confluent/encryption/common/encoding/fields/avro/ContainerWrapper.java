/*
 * Lets the field-encryption code read, write and copy fields of a record held in a versioned Avro
 * container while keeping the version with it. The container is unwrapped once at construction.
 * Field access goes by name to the inner GenericRecord, and copies are rewrapped with the original
 * version.
 */
package io.confluent.encryption.common.encoding.fields.avro;

import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.serializers.GenericContainerWithVersion;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificRecordBase;

public class ContainerWrapper implements ObjectWrapper<GenericContainerWithVersion> {

    private final GenericContainerWithVersion containerWithVersion;
    /**
     * This is the same object as the container's payload, so puts here change the record the
     * container holds.
     */
    private final GenericRecord record;

    @Override
    public GenericContainerWithVersion getRecord() {
        return containerWithVersion;
    }

    public ContainerWrapper(GenericContainerWithVersion containerWithVersion) {
        this.containerWithVersion = containerWithVersion;
        // The container must hold a GenericRecord; any other payload fails this cast.
        this.record = (GenericRecord) containerWithVersion.container();
    }

    @Override
    public Object get(Object fieldId) {
        // Field ids of any type are turned into names with toString.
        return record.get(fieldId.toString());
    }

    @Override
    public void put(Object fieldId, Object value) {
        record.put(fieldId.toString(), value);
    }

    @Override
    public ObjectWrapper<GenericContainerWithVersion> copy(ParsedSchema schema) {
        // based on third-party lib being used
        GenericRecord newRecord;
        // A specific record is deep-copied with its own SpecificData so its generated class is
        // kept; any other record uses the shared GenericData instance. The copy is built for the
        // schema passed in, not the record's current one.
        if (this.record instanceof SpecificRecordBase) {
            SpecificData specificData = ((SpecificRecordBase) this.record).getSpecificData();
            newRecord = (GenericRecord) specificData.deepCopy((Schema) schema.rawSchema(), this.record);
        } else {
            GenericData genericData = GenericData.get();
            newRecord = (GenericRecord) genericData.deepCopy((Schema) schema.rawSchema(), this.record);
        }
        // The copy keeps the source version number, so the result still reports the same schema
        // version.
        return new ContainerWrapper(
                new GenericContainerWithVersion(newRecord, containerWithVersion.version()));
    }

    @Override
    public String getTypeName() {
        return this.record.getSchema().getFullName();
    }
}
