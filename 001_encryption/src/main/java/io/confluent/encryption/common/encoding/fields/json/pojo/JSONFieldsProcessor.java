/*
 * Applies field-level commands to a wrapped JSON record in place. process first derives a subject
 * from the topic and key flag, then asks the metadata policy for a provider and writes that
 * provider into the record headers. It then fetches the provider's handler list from a
 * per-instance cache and runs each handler on the same wrapper in list order. Handler lists are
 * cached by key flag, provider id and subject, so they are built once and reused across records
 * until they expire.
 */
package io.confluent.encryption.common.encoding.fields.json.pojo;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.NullSecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataPolicy;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataProvider;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.List;

public class JSONFieldsProcessor {

    private final SubjectNameStrategy subjectNameStrategy;
    private final MetadataPolicy metadataPolicy;
    private final JSONMetadataHandlerCache commandCache;

    public JSONFieldsProcessor(
        final SubjectNameStrategy subjectNameStrategy,
        final MetadataPolicy metadataPolicy,
        final boolean forEncoding
    ) {
        this.subjectNameStrategy = subjectNameStrategy;
        this.metadataPolicy = metadataPolicy;
        // The expiry time 3600 is passed to CryptoCache as is; forEncoding decides whether every
        // handler built here gets an encrypting or a decrypting command.
        this.commandCache = new JSONMetadataHandlerCache(3600, forEncoding);
    }

    public ObjectWrapper<Object> process(final ObjectWrapper<Object> record, final EncodingExecutionContext executionContext) {
        // A null record returns null before any header is written or any subject is resolved.
        if (record == null) {
            return null;
        }

        // if no policies have been defined then can safely skip command resolution and execution
        if (metadataPolicy.disableFieldsProcessing()) {
            return record;
        }

        // No schema is given to the strategy, so the subject can depend only on the topic and the
        // key flag.
        final String subject = subjectNameStrategy.subjectName(
            executionContext.getTopic(),
            executionContext.isForKey(),
            null);

        final MetadataProvider provider = metadataPolicy.getMetadataProvider
            (
                executionContext.getTopic(),
                executionContext.getHeaders(),
                subject,
                new NullSecuredSchema(),
                executionContext.isForKey()
            );
        // Headers are written before the handlers run, and they are written even when the provider
        // yields no handlers.
        provider.toHeader(executionContext.getHeaders(), executionContext.isForKey());

        final List<JSONMetadataHandler> commands = commandCache.getCommands(
            provider,
            executionContext.isForKey()
        );

        // Handlers change the wrapped record, and the wrapper passed in is returned rather than
        // any result of execute.
        commands.forEach(jsonMetadataHandler -> jsonMetadataHandler.execute(record, executionContext));

        return record;
    }
}
