/*
 * Runs the field commands configured for a protobuf record's subject. process resolves the
 * subject, gets the metadata provider from the policy and writes the provider's metadata to the
 * headers. It then fetches the cached command list and applies the commands in order, each one
 * taking the Message returned by the one before.
 */
package io.confluent.encryption.common.encoding.fields.protobufs;

import com.google.protobuf.Message;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataPolicy;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataProvider;
import io.confluent.encryption.common.encoding.fields.protobufs.internal.ProtobufSchema;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtobufFieldProcessor<T> {

    private static final Logger log = LoggerFactory.getLogger(ProtobufFieldProcessor.class);
    private final ProtobufCommandsCache cache;
    private final SubjectNameStrategy subjectNameStrategy;
    private final MetadataPolicy metadataPolicy;

    public ProtobufFieldProcessor(SubjectNameStrategy subjectNameStrategy, MetadataPolicy metadataPolicy, boolean forEncoding) {
        this.subjectNameStrategy = subjectNameStrategy;
        this.metadataPolicy = metadataPolicy;
        // 3600 is passed as the cache expiry for the command lists.
        this.cache = new ProtobufCommandsCache(3600, forEncoding);
    }

    public T process(T record, EncodingExecutionContext executionContext) {
        if (record == null) {
            return null;
        }

        if (this.metadataPolicy.disableFieldsProcessing()) {
            return record;
        }

        // The subject name is computed without a schema, so null is passed to the strategy.
        final String subject = this.subjectNameStrategy.subjectName(executionContext.getTopic(), executionContext.isForKey(), null);
        final MetadataProvider provider = metadataPolicy.getMetadataProvider(executionContext.getTopic(), executionContext.getHeaders(), subject, new ProtobufSchema(), executionContext.isForKey());
        // Headers are written before the empty-list return, so they are set even when no field
        // changes.
        provider.toHeader(executionContext.getHeaders(), executionContext.isForKey());
        final List<ProtobufCommand> items = cache.getCommands(provider, executionContext.isForKey());

        if (items == null || items.isEmpty()) {
            // No items to process
            log.debug("No expressions returned,");
            return record;
        }

        // The cast requires T to be a protobuf Message; any other record type fails here with
        // ClassCastException.
        Message currentRecord = (Message) record;
        for (ProtobufCommand item : items) {
            currentRecord = item.execute(currentRecord, executionContext);
        }
        return (T) currentRecord;
    }
}
