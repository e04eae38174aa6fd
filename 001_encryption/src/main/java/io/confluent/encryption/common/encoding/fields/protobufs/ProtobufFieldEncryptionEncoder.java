/*
 * Encrypts fields of protobuf records by handing them to a ProtobufFieldProcessor built for
 * encoding. The wrapper and schema hooks return null, and processEncoding passes each record
 * straight to the processor.
 */
package io.confluent.encryption.common.encoding.fields.protobufs;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.AbstractFieldEncryptionEncoder;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

public class ProtobufFieldEncryptionEncoder<T> extends AbstractFieldEncryptionEncoder<T> {

    private ProtobufFieldProcessor<T> processor;

    public ProtobufFieldEncryptionEncoder(SchemaRegistryClient schemaRegistryClient, SubjectNameStrategy schemaSubjectNameStrategy) {
        super(null, schemaRegistryClient, schemaSubjectNameStrategy);
    }
    @Override
    protected ObjectWrapper<T> getObjectWrapper(T node) {
        return null;
    }

    @Override
    protected ParsedSchema getSchema(T node, EncodingExecutionContext executionContext) {
        return null;
    }

    @Override
    public void configure(Map<String, ?> configs) {
        super.configure(configs);
        // true marks the processor for encoding. The strategy and policy are read only after
        // super.configure has run, and processEncoding needs this method to have run first.
        this.processor = new ProtobufFieldProcessor<>(subjectNameStrategy, metaDataPolicy, true);
    }

    @Override
    protected T processEncoding(T record, EncodingExecutionContext executionContext) {
        return this.processor.process(record, executionContext);
    }
}
