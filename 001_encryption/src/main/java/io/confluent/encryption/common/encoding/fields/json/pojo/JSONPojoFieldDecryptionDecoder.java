/*
 * Decrypts configured fields of records that are already deserialized into Java objects. decode
 * passes strings and null through unchanged and hands everything else to the base class decoding
 * path. processDecoding wraps the record without copying it and runs the shared fields processor,
 * which is built with decoding commands. configure has to run before any record is decoded,
 * because that is where the processor is created.
 */
package io.confluent.encryption.common.encoding.fields.json.pojo;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.AbstractFieldDecryptionDecoder;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.encoding.fields.json.pojo.internal.JSONWrapperFactory;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.Map;

/**
 * Decryption on fields level.
 */
public class JSONPojoFieldDecryptionDecoder extends AbstractFieldDecryptionDecoder<Object> {
    private JSONFieldsProcessor processor;

    public JSONPojoFieldDecryptionDecoder(final SchemaRegistryClient schemaRegistryClient) {
        super(schemaRegistryClient, null, null);
    }

    @Override
    protected ObjectWrapper<Object> getObjectWrapper(final Object record) {
        return null;
    }

    @Override
    protected ParsedSchema getSchema(final Object record, final EncodingExecutionContext executionContext) {
        return null;
    }

    @Override
    public Object decode(final Object record, final EncodingExecutionContext executionContext) {
        // Strings and null skip field processing entirely and come back as the same reference.
        if (!(record instanceof String) && record != null) {
            return super.decode(record, executionContext);
        }
        return record;
    }

    @Override
    protected Object processDecoding(final Object record, final EncodingExecutionContext executionContext) {
        // The copy flag is false here, so fields are decrypted in the caller's object and
        // getRecord returns that same object.
        return processor.process(
            JSONWrapperFactory.getWrapper(record, false),
            executionContext
        ).getRecord();
    }

    @Override
    public void configure(final Map<String, ?> properties) {
        super.configure(properties);

        // Created after super.configure because it reads subjectNameStrategy and metaDataPolicy,
        // which are inherited fields that the base configure sets up.
        this.processor = new JSONFieldsProcessor(this.subjectNameStrategy,
            this.metaDataPolicy,
            false
        );
    }
}
