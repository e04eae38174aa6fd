/*
 * Adapts the generic field-decryption flow to Avro data by choosing how each record's fields are
 * read and written and which Avro schema describes it. Records come in three shapes: a versioned
 * container, a plain GenericRecord, or any other object. Each shape gets its own wrapper and its
 * own schema source. The static invoker also serves the encryption encoder, which uses it to
 * derive schemas for objects that carry none.
 */
package io.confluent.encryption.common.encoding.fields.avro;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.AbstractFieldDecryptionDecoder;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.GenericContainerWithVersion;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericRecord;

public class AVROFieldDecryptionDecoder<T>
    extends AbstractFieldDecryptionDecoder<T> {

    /**
     * Public, static and mutable, so one instance serves every decoder and the encoder; replacing
     * it changes schema derivation for both.
     */
    public static AvroSchemaUtilsInvoker invoker = new AvroSchemaUtilsInvoker();

    public AVROFieldDecryptionDecoder() {
        // No registry client or subject strategy is supplied here; the method reference lets the
        // base class build an AvroSecuredSchema from each parsed schema.
        super(AvroSecuredSchema::new);
    }

    public AVROFieldDecryptionDecoder(
            SchemaRegistryClient schemaRegistryClient,
            SubjectNameStrategy schemaSubjectNameStrategy
    ) {
        super(schemaRegistryClient,
                schemaSubjectNameStrategy,
                AvroSecuredSchema::new
        );
    }

    @Override
    protected ObjectWrapper<T> getObjectWrapper(T record) {
        // The versioned container is tested first so its version survives through
        // ContainerWrapper; a plain GenericRecord takes the second branch, and every other object
        // is accessed by reflection.
        if (record instanceof GenericContainerWithVersion) {
            return (ObjectWrapper<T>) new ContainerWrapper((GenericContainerWithVersion) record);
        } else if (record instanceof GenericRecord) {
            return (ObjectWrapper<T>) new GenericRecordWrapper<>((GenericRecord) record);
        } else {
            return new ReflectionWrapper<>(record);
        }
    }

    @Override
    protected ParsedSchema getSchema(T record, EncodingExecutionContext executionContext) {
        // check if it is the compatible type
        Schema schemaObj;
        if (record instanceof GenericContainerWithVersion) {
            // The schema is taken from the wrapped container, not from the wrapper object itself.
            return new AvroSchema(((GenericContainerWithVersion) record).container().getSchema());
        } else if (record instanceof GenericContainer) {
            schemaObj = ((GenericContainer) record).getSchema();
        } else {
            // Objects without their own schema get one derived through the
            // AvroSchemaUtils.getSchema overload found at class load; any failure surfaces as
            // EncryptionRuntimeException.
            schemaObj = invoker.deriveSchemaFromRecord(record);
        }
        return new AvroSchema(schemaObj);

    }
}
