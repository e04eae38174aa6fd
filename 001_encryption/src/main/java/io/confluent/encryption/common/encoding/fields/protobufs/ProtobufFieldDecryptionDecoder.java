/*
 * Decrypts fields of protobuf records by handing them to a ProtobufFieldProcessor built for
 * decoding. The object wrapper and schema hooks return null, and processDecoding passes each
 * record straight to the processor.
 */
package io.confluent.encryption.common.encoding.fields.protobufs;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.AbstractFieldDecryptionDecoder;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtobufFieldDecryptionDecoder<T> extends AbstractFieldDecryptionDecoder<T> {

    private static final Logger log = LoggerFactory.getLogger(ProtobufFieldDecryptionDecoder.class);
    private ProtobufFieldProcessor<T> protobufFieldProcessor;

    public ProtobufFieldDecryptionDecoder(String configurationPrefix,
                                          SchemaRegistryClient schemaRegistryClient,
                                          SubjectNameStrategy schemaSubjectNameStrategy) {
        super(configurationPrefix, schemaRegistryClient, schemaSubjectNameStrategy, null);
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
        // super.configure runs before the inherited subjectNameStrategy and metaDataPolicy are
        // read. The processor exists only after configure, so processDecoding needs configure to
        // have been called first.
        super.configure(configs);
        this.protobufFieldProcessor = new ProtobufFieldProcessor<>(subjectNameStrategy, metaDataPolicy, false);
    }

    @Override
    protected T processDecoding(T record, EncodingExecutionContext executionContext) {
        // The processor returns null for a null record, and the record unchanged when field
        // processing is disabled or no commands apply.
        return this.protobufFieldProcessor.process(record, executionContext);
    }
}
