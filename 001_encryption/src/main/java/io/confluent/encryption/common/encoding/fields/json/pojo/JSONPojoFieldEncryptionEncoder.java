/*
 * Encrypts configured fields of in-memory Java records before they are serialized. encode returns
 * strings unchanged and passes every other value, null included, to the base class encoding path.
 * processEncoding wraps the record, copying it only when isCopyRequired says so, and runs the
 * shared fields processor built with encoding commands. configure must run first, since it creates
 * that processor from the subject strategy and metadata policy set by the base configure.
 */
package io.confluent.encryption.common.encoding.fields.json.pojo;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.AbstractFieldEncryptionEncoder;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.encoding.fields.json.pojo.internal.JSONWrapperFactory;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.Map;

/**
 * Encrypt data on fields level.
 */
public class JSONPojoFieldEncryptionEncoder extends AbstractFieldEncryptionEncoder<Object> {
    private JSONFieldsProcessor processor;

    /**
     * This variant forwards a configuration prefix to the base class; the other constructor omits
     * it.
     */
    public JSONPojoFieldEncryptionEncoder(String configurationPrefix, SchemaRegistryClient schemaRegistryClient) {
        super(configurationPrefix, null, schemaRegistryClient, null);
    }

    public JSONPojoFieldEncryptionEncoder(final SchemaRegistryClient schemaRegistryClient) {
        super(null, schemaRegistryClient, null);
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
    public void configure(Map<String, ?> map) {
        super.configure(map);

        // The processor is built only after the base configure has set the inherited strategy and
        // policy.
        this.processor = new JSONFieldsProcessor(this.subjectNameStrategy,
            this.metaDataPolicy,
            true
        );
    }

    @Override
    public Object encode(final Object dataToEncode, final EncodingExecutionContext executionContext) {
        // Only strings are passed through here; unlike the decoder, null still goes to the base
        // encode.
        if (dataToEncode instanceof String) {
            return dataToEncode;
        }
        return super.encode(dataToEncode, executionContext);
    }

    @Override
    protected Object processEncoding(final Object record, final EncodingExecutionContext executionContext) {
        return processor.process(
            JSONWrapperFactory.getWrapper(record, isCopyRequired()),
            executionContext
        ).getRecord();
    }
}
