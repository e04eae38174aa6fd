/*
 * Decrypts selected fields of a record of type T using a command that is built for each subject.
 * processDecoding first skips null records, decoders without a schema supplier, and policies that
 * disable field processing. Otherwise it asks the subclass for an object wrapper and a parsed
 * schema, and derives the subject name. It then fetches or builds a cached FieldUnsecureCommand
 * and returns the record held by that command's result. configure must fill in the subject name
 * strategy and metadata policy before processDecoding reaches them, unless a constructor or setter
 * has already set them.
 */
package io.confluent.encryption.common.encoding.fields;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.common.commands.FieldCommandsCache;
import io.confluent.encryption.common.encoding.fields.common.commands.FieldUnsecureCommand;
import io.confluent.encryption.common.encoding.fields.common.commands.FieldUnsecureCommandBuilder;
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
 * Base class for decoders that decrypt individual fields of a record.
 *
 * @param <T> the record type
 */
public abstract class AbstractFieldDecryptionDecoder<T> extends AbstractDecoder<T, T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractFieldDecryptionDecoder.class);
    /**
     * Commands are cached per subject and key flag, so schema conversion and command building
     * happen once per combination rather than once per record; the constructor argument is passed
     * to FieldCommandsCache as is.
     */
    private final FieldCommandsCache<T, FieldUnsecureCommand<T>> commandCache = new FieldCommandsCache<>(3600);
    /**
     * Converts the registry schema into a SecuredSchema for the command; while it is null,
     * processDecoding returns records unchanged.
     */
    private final SecuredSchema.Supplier supplier;
    private final SchemaRegistryClient schemaRegistryClient;
    /**
     * The no-arg and supplier-only constructors leave this null, and configure then picks a
     * strategy.
     */
    protected SubjectNameStrategy subjectNameStrategy;
    protected MetadataPolicy metaDataPolicy;

    /**
     * A strategy set here before configure is kept by configure.
     */
    public AbstractFieldDecryptionDecoder<T> setSubjectNameStrategy(SubjectNameStrategy subjectNameStrategy) {
        this.subjectNameStrategy = subjectNameStrategy;
        return this; // for fluency
    }

    public AbstractFieldDecryptionDecoder<T> setMetaDataPolicy(MetadataPolicy metaDataPolicy) {
        this.metaDataPolicy = metaDataPolicy;
        return this; // for fluency
    }

    /**
     * With no supplier, every non-null record passes through processDecoding undecoded, and
     * neither the policy nor the strategy is ever read.
     */
    protected AbstractFieldDecryptionDecoder() {
        this.supplier = null;
        this.schemaRegistryClient = null;
    }

    protected AbstractFieldDecryptionDecoder(SecuredSchema.Supplier supplier) {
        this.schemaRegistryClient = null;
        this.supplier = supplier;
    }

    protected AbstractFieldDecryptionDecoder(String configurationPrefix, SchemaRegistryClient schemaRegistryClient, SubjectNameStrategy schemaSubjectNameStrategy, SecuredSchema.Supplier supplier) {
        super(configurationPrefix);
        this.schemaRegistryClient = schemaRegistryClient;
        this.supplier = supplier;
        this.subjectNameStrategy = schemaSubjectNameStrategy;
    }

    protected AbstractFieldDecryptionDecoder(SchemaRegistryClient schemaRegistryClient, SubjectNameStrategy schemaSubjectNameStrategy, SecuredSchema.Supplier supplier) {
        this.schemaRegistryClient = schemaRegistryClient;
        this.supplier = supplier;
        this.subjectNameStrategy = schemaSubjectNameStrategy;
    }

    @Override
    public void configure(Map<String, ?> properties) {
        // Precedence: a strategy given by constructor or setter wins, then a class named under
        // "subject.name.strategy.class", then TopicNameStrategy.
        if (subjectNameStrategy != null) {
            // no-op
        } else if (properties.get("subject.name.strategy.class") != null) {
            subjectNameStrategy = ConfigUtils.instantiate(SubjectNameStrategy.class,
                "subject.name.strategy", properties);
        } else {
            subjectNameStrategy = new TopicNameStrategy();
        }
        // Precedence: a policy already set, then whatever MetadataPolicyFactory builds from the
        // properties and registry client, then a class named under "metadata.policy.class", then
        // EmbeddedPolicy; the second branch assigns inside its condition, so its body is empty.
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
    protected T processDecoding(T record, EncodingExecutionContext executionContext) {
        if (record == null) return null;
        if (supplier == null) { // Short-circuit if no supplier
            log.debug("No supplier, can't proceed with decoding.");
            return record;
        }
        // This check runs after the supplier test, so a decoder without a supplier never touches
        // the policy and can work without configure.
        if (metaDataPolicy.disableFieldsProcessing()) { return record; }
        final ObjectWrapper<T> objectWrapper = getObjectWrapper(record);
        final ParsedSchema schema = getSchema(record, executionContext);
        // The subject is computed for every record because it is the cache key; for example, with
        // TopicNameStrategy a value record from topic "orders" maps to "orders-value".
        String subject = subjectNameStrategy.subjectName(executionContext.getTopic(), executionContext.isForKey(), schema);

        // The builder lambda runs only when no command is cached for this subject and key flag,
        // and the headers, topic and converted schema it passes come from the record that
        // triggered creation.
        final FieldUnsecureCommand<T> cmd = this.commandCache
                .getOrCreate(subject, executionContext.isForKey(),
                        () -> FieldUnsecureCommandBuilder.<T>newBuilder()
                                .withHeaders(executionContext.getHeaders())
                                .withSchema(supplier.get(schema))
                                .withTopic(executionContext.getTopic())
                                .withMetadataPolicy(metaDataPolicy)
                                .withSubject(subject)
                                .build(executionContext.isForKey())
                );
        // The record is read from the command's result rather than from objectWrapper, so the
        // command may return a different wrapper.
        return cmd.execute(objectWrapper, executionContext).getRecord();
    }

    /**
     * Subclasses supply the wrapper through which the command reads and writes fields, and the
     * schema used both for the subject name and for supplier conversion.
     */
    abstract protected ObjectWrapper<T> getObjectWrapper(T record);

    abstract protected ParsedSchema getSchema(T record, EncodingExecutionContext executionContext);
}
