/*
 * Wraps an inner Kafka Connect converter with an encryption stage. On write, the inner converter
 * turns Connect data into bytes and a payload encoder transforms them. On read, a payload decoder
 * runs first and the inner converter rebuilds the result. doConfiguration builds the shared
 * EncryptionStack, the inner converter and both coders, and the conversion methods require it to
 * have run. The overloads without a Headers argument carry headers inline in the byte array
 * through HeadersUtils.
 */
package io.confluent.encryption.connect;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.configuration.SelfConfiguredSerDe;
import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.payload.PayloadDecoder;
import io.confluent.encryption.common.encoding.payload.PayloadEncoder;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.storage.Converter;

/**
 * A base converter which first passes to an inner converter for schema and object transformation for
 * later serialisation, after which we place in the Secured Payload.
 */
public abstract class SecuredConverter
    extends SelfConfiguredSerDe
    implements Converter
{

    /**
     * Empty, so no prefix is added for the stack and the payload coders; subclasses may override
     * getConfigurationPrefix.
     */
    public static final String CONFIGURATION_PREFIX = "";

    private Converter innerConverter;
    private AbstractEncoder<byte[], byte[]> encoder;
    private AbstractDecoder<byte[], byte[]> decoder;

    private EncryptionStack stack;
    /**
     * Recorded at configure time and passed into every encode and decode context.
     */
    private boolean isKeyConverter;

    public EncryptionStack getStack() {
        return stack;
    }

    public String getConfigurationPrefix() {
        return CONFIGURATION_PREFIX;
    }

    @Override
    protected void doConfiguration(
        final Map<String, ?> conf,
        final boolean isKey,
        String cipherConfigurationPrefix,
        String encryptionConfigurationPrefix
    ) {
        // The stack must exist before getInnerConverter runs, since the Avro and JSON subclasses
        // pass getStack() into their inner converters.
        this.stack = new EncryptionStack(conf, getConfigurationPrefix());
        this.innerConverter = getInnerConverter();
        this.innerConverter.configure(conf, isKey);

        this.encoder = getEncoder(isKey);
        this.encoder.configure(conf);

        this.decoder = getDecoder(isKey);
        this.decoder.configure(conf);

        this.isKeyConverter = isKey;
    }

    @Override
    public byte[] fromConnectData(final String topic, Headers headers, final Schema schema, final Object value) {
        
        // These checks throw NullPointerException if the converter is used before it has been
        // configured.
        Objects.requireNonNull(this.innerConverter);
        Objects.requireNonNull(this.encoder);
        
        final byte[] data = this.innerConverter.fromConnectData(topic, headers, schema, value);

        // The encoder works on the inner converter's bytes inside a context built from topic,
        // headers, those bytes, the key flag and the stack; its output is what gets stored.
        return EncodingExecutionContext.executeInContext(topic, headers, data, isKeyConverter, stack,
            (ctx) -> this.encoder.encode(data, ctx)
        );
    }

    /**
     * Converts without a headers argument; the produced headers are prepended to the returned bytes.
     */
    public byte[] fromConnectData(final String topic, final Schema schema, final Object value) {
        // This overload has no header parameter, so headers are gathered in a fresh container and
        // prepended to the bytes, where toConnectData(topic, value) can strip them again.
        Headers headers = new RecordHeaders();
        byte[] buffer = fromConnectData(topic, headers, schema, value);
        return HeadersUtils.prepend(headers, buffer);
    }

    /**
     * Converts bytes whose headers were prepended to the payload.
     */
    public SchemaAndValue toConnectData(final String topic, final byte[] value) {
        Headers headers = new RecordHeaders();
        // fromBytes fills headers from the front of the array and returns the remaining payload.
        final byte[] buffer = HeadersUtils.fromBytes(value, headers);
        return doToConnectData(topic, headers, buffer);
    }

    @Override public SchemaAndValue toConnectData(
        String topic, Headers headers, byte[] value
    ) {
        // Bytes with inline headers go to the two-argument path, which parses them, and the
        // headers passed in are then not used.
        if (HeadersUtils.containsHeader(value)) {
            return toConnectData(topic, value);
        }

        return doToConnectData(topic, headers, value);
    }

    private SchemaAndValue doToConnectData(
        String topic, Headers headers, byte[] value
    ) {
        Objects.requireNonNull(this.innerConverter);
        Objects.requireNonNull(this.decoder);

        // Decoding mirrors encoding in reverse: the payload decoder runs first, then the inner
        // converter rebuilds schema and value.
        byte[] data = EncodingExecutionContext.executeInContext(topic, headers, value, isKeyConverter, stack,
            (ctx) -> this.decoder.decode(value, ctx)
        );

        return this.innerConverter.toConnectData(topic, headers, data);
    }

    /**
     * Return the inner converter
     */
    protected abstract Converter getInnerConverter();

    /**
     * The default is a plain payload encoder; subclasses override it to add stages, as
     * SecuredStringConverter does with Base64.
     */
    protected AbstractEncoder<byte[], byte[]> getEncoder(boolean isKey) {
        return new PayloadEncoder(
            getConfigurationPrefix()
        );
    }

    protected AbstractDecoder<byte[], byte[]> getDecoder(boolean isKey) {
        return new PayloadDecoder(
            getConfigurationPrefix()
        );
    }
}
