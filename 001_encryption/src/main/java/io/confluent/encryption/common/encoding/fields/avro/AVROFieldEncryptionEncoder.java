/*
 * Adapts the generic field-encryption flow to Avro records by supplying the record wrapper and the
 * Avro schema for each outgoing object. Unlike the decoder, it has no branch for versioned
 * containers: a GenericRecord is edited through GenericRecordWrapper and anything else through
 * reflection. Schemas for objects that carry none come from the decoder's static invoker, so both
 * sides derive schemas the same way.
 */
package io.confluent.encryption.common.encoding.fields.avro;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.AbstractFieldEncryptionEncoder;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericRecord;

public class AVROFieldEncryptionEncoder<T>
    extends AbstractFieldEncryptionEncoder<T>
{

    /**
     * The configuration prefix is handed to the base class together with the schema factory,
     * registry client and subject strategy.
     */
    public AVROFieldEncryptionEncoder(
        String configurationPrefix,
        SchemaRegistryClient schemaRegistryClient,
        SubjectNameStrategy schemaSubjectNameStrategy
    ) {
        super(configurationPrefix,
                AvroSecuredSchema::new,
                schemaRegistryClient,
                schemaSubjectNameStrategy
        );
    }

    public AVROFieldEncryptionEncoder(
            SchemaRegistryClient schemaRegistryClient,
            SubjectNameStrategy schemaSubjectNameStrategy
    ) {
        super(AvroSecuredSchema::new,
                schemaRegistryClient,
                schemaSubjectNameStrategy
        );
    }

    public AVROFieldEncryptionEncoder() {
        // Unlike the two-argument constructor, this one passes null to the base class for both the
        // registry client and the subject strategy.
        super(AvroSecuredSchema::new, null, null);
    }

    @Override
    protected ObjectWrapper<T> getObjectWrapper(T record) {
        // A GenericContainer that is not a GenericRecord still gets its schema from getSchema
        // below, but it is wrapped for reflection here.
        if (record instanceof GenericRecord) {
            return (ObjectWrapper<T>) new GenericRecordWrapper<>((GenericRecord) record);
        } else {
            return new ReflectionWrapper<>(record);
        }
    }

    @Override
    protected ParsedSchema getSchema(T record, EncodingExecutionContext executionContext) {
        // check if it is the compatible type
        Schema schemaObj;
        if (record instanceof GenericContainer) {
            schemaObj = ((GenericContainer) record).getSchema();
        } else {
            // Uses the decoder's shared invoker, so replacing that static field also changes
            // derivation here.
            schemaObj = AVROFieldDecryptionDecoder.invoker.deriveSchemaFromRecord(record);
        }
        return new AvroSchema(schemaObj);
    }
}
