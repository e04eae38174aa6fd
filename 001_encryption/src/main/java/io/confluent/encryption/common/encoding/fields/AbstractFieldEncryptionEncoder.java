/*
 * Encrypts selected fields of a record of type T, either in place or on a copy, through a
 * FieldSecureCommand cached per subject and key flag. configure resolves three settings in turn:
 * whether to preserve the original record, the subject name strategy, and the metadata policy.
 * Each of these keeps any value already set by a constructor or setter. processEncoding follows
 * the same path as decryption: it skips null records, missing suppliers and disabled policies,
 * then wraps the record, derives the subject, and fetches or builds the command. Finally it runs
 * the command on the record or on its copy.
 */
package io.confluent.encryption.common.encoding.fields;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.common.commands.FieldCommandsCache;
import io.confluent.encryption.common.encoding.fields.common.commands.FieldSecureCommand;
import io.confluent.encryption.common.encoding.fields.common.commands.FieldSecureCommandBuilder;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataPolicy;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataPolicyFactory;
import io.confluent.encryption.common.encoding.fields.common.metadata.impl.EmbeddedPolicy;
import io.confluent.encryption.serializers.utils.ConfigUtils;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.subject.TopicNameStrategy;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for encoders that encrypt individual fields of a record.
 *
 * @param <T> the record type
 */
public abstract class AbstractFieldEncryptionEncoder<T> extends AbstractEncoder<T, T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractFieldEncryptionEncoder.class);

    /**
     * This is the same per-subject, per-key-flag cache as in decryption; the builder runs only on
     * a cache miss.
     */
    private final FieldCommandsCache<T, FieldSecureCommand<T>> commandCache = new FieldCommandsCache<>(3600);
    private final SecuredSchema.Supplier schemaSupplier;
    private final SchemaRegistryClient schemaRegistryClient;
    protected SubjectNameStrategy subjectNameStrategy;
    protected MetadataPolicy metaDataPolicy;
    /**
     * The value is boxed so that null means "not set yet": configure reads the config only while
     * it is null, and isCopyRequired treats null as false.
     */
    protected Boolean copyRequired;

    /**
     * Leaves the supplier null, so processEncoding returns every non-null record unencrypted.
     */
    protected AbstractFieldEncryptionEncoder() {
        this.schemaSupplier = null;
        this.schemaRegistryClient = null;
    }

    protected AbstractFieldEncryptionEncoder(String configurationPrefix, SecuredSchema.Supplier schemaSupplier, SchemaRegistryClient schemaRegistryClient, SubjectNameStrategy schemaSubjectNameStrategy) {
        super(configurationPrefix);
        this.schemaSupplier = schemaSupplier;
        this.schemaRegistryClient = schemaRegistryClient;
        this.subjectNameStrategy = schemaSubjectNameStrategy;
    }

    protected AbstractFieldEncryptionEncoder(SecuredSchema.Supplier schemaSupplier, SchemaRegistryClient schemaRegistryClient, SubjectNameStrategy schemaSubjectNameStrategy) {
        this.schemaSupplier = schemaSupplier;
        this.schemaRegistryClient = schemaRegistryClient;
        this.subjectNameStrategy = schemaSubjectNameStrategy;
    }

    /**
     * For example, null and FALSE both give false, and only TRUE gives true.
     */
    public boolean isCopyRequired() {
        return copyRequired != null && copyRequired;
    }

    public AbstractFieldEncryptionEncoder<T> setSubjectNameStrategy(SubjectNameStrategy subjectNameStrategy) {
        this.subjectNameStrategy = subjectNameStrategy;
        return this; // for fluency
    }

    public AbstractFieldEncryptionEncoder<T> setMetaDataPolicy(MetadataPolicy metaDataPolicy) {
        this.metaDataPolicy = metaDataPolicy;
        return this; // for fluency
    }

    public AbstractFieldEncryptionEncoder<T> setCopyRequired(Boolean copyRequired) {
        this.copyRequired = copyRequired;
        return this; // for fluency
    }

    public SubjectNameStrategy getSubjectNameStrategy() {
        return subjectNameStrategy;
    }

    @Override
    public void configure(Map<String, ?> properties) {
        // A value set through setCopyRequired beats the "encryption.value.immutable" setting read
        // under this encoder's configuration prefix.
        if (copyRequired != null) {
            // no-op
        } else {
            // FieldEncoderConfig defaults the flag to false, so copyRequired is not null once this
            // branch has run.
            FieldEncoderConfig config = new FieldEncoderConfig(properties, this.getConfigurationPrefix());
            copyRequired = config.getPreserveOriginalValue();
        }
        // Precedence: a strategy from constructor or setter, then a class named under
        // "subject.name.strategy.class", then TopicNameStrategy.
        if (subjectNameStrategy != null) {
            // no-op
        } else if (properties.get("subject.name.strategy.class") != null) {
            subjectNameStrategy = ConfigUtils.instantiate(SubjectNameStrategy.class,
                "subject.name.strategy", properties);
        } else {
            subjectNameStrategy = new TopicNameStrategy();
        }
        // Precedence: a policy already set, then the MetadataPolicyFactory result, then
        // "metadata.policy.class", then EmbeddedPolicy; the factory branch assigns in its
        // condition, so its body is empty.
        if (metaDataPolicy != null) {
            // no-op
        } else if ((metaDataPolicy = MetadataPolicyFactory.getPolicy(properties, schemaRegistryClient)) != null) {
        } else if (properties.get("metadata.policy.class") != null) {
            metaDataPolicy = ConfigUtils.instantiate(MetadataPolicy.class, "metadata.policy", properties);
        } else {
            metaDataPolicy =  new EmbeddedPolicy();
        }
    }

    @Override
    protected T processEncoding(T record, EncodingExecutionContext executionContext) {
        if (record == null) return null;
        if (schemaSupplier == null) { // Short-circuit if no schemaSupplier
            log.debug("No supplier, can't proceed with encoding.");
            return record;
        }
        // This runs after the supplier check, so the policy is needed only once a supplier exists.
        if (metaDataPolicy.disableFieldsProcessing()) { return record; }
        final ObjectWrapper<T> objectWrapper = getObjectWrapper(record);
        final ParsedSchema schema = getSchema(record, executionContext);
        final String subject = subjectNameStrategy.subjectName(executionContext.getTopic(), executionContext.isForKey(), schema);

        // Unlike the decryption command, no headers are given to the builder and build takes no
        // key flag; here the key flag only separates cache entries.
        final FieldSecureCommand<T> cmd = this.commandCache
                .getOrCreate(subject, executionContext.isForKey(),
                        () -> FieldSecureCommandBuilder.<T>newBuilder()
                                .withMetadataPolicy(metaDataPolicy)
                                .withSchema(schemaSupplier.get(schema))
                                .withSubject(subject)
                                .withTopic(executionContext.getTopic())
                                .build());
        // With copying on, the command works on a copy made with the record's schema, so the
        // caller's object keeps its plaintext fields; otherwise the command writes into the
        // caller's record.
        final ObjectWrapper<T> recordToProcess = isCopyRequired() ? objectWrapper.copy(schema) : objectWrapper;
        // The command's return value is ignored, and the result is read back from the wrapper the
        // command was given.
        cmd.execute(recordToProcess, executionContext);
        return recordToProcess.getRecord();
    }

    /**
     * Subclasses supply the field wrapper, plus the schema used for the subject name, the copy and
     * supplier conversion.
     */
    abstract protected ObjectWrapper<T> getObjectWrapper(T record);

    abstract protected ParsedSchema getSchema(T record, EncodingExecutionContext executionContext);
}
