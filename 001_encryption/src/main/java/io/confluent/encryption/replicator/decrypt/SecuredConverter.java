/*
 * Base for Kafka Connect converters that decode encrypted payloads around an inner converter. Each
 * conversion looks up a per-topic SecuredConverterContext from a RuntimeContextProvider. When a
 * context is built, it gets a new inner converter and decoder, both configured with the provider's
 * configuration and the key flag recorded in doConfiguration. Payloads may carry record headers at
 * their front, and the entry points without headers strip them into a new header set. Subclasses
 * choose the inner converter and may extend the decoder.
 */
package io.confluent.encryption.replicator.decrypt;

import io.confluent.encryption.common.configuration.SelfConfiguredSerDe;
import io.confluent.encryption.common.dynamic.RuntimeContextProvider;
import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.payload.PayloadDecoder;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.storage.Converter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SecuredConverter extends SelfConfiguredSerDe implements Converter {

  public static final Logger LOGGER = LoggerFactory.getLogger(SecuredConverter.class);

  /**
   * The empty prefix reaches PayloadDecoder, and Base64Decoder in the string subclass, through
   * getConfigurationPrefix.
   */
  public static final String CONFIGURATION_PREFIX = "";

  private final RuntimeContextProvider<SecuredConverterContext> contextProvider =
      new RuntimeContextProvider<>();
  /**
   * This flag is recorded during configuration and read when a topic's context is built, so
   * configure must run before any conversion.
   */
  private boolean isKeyConverter;

  public String getConfigurationPrefix() {
    return CONFIGURATION_PREFIX;
  }

  @Override
  protected void doConfiguration(
      final Map<String, ?> conf,
      final boolean isKey,
      final String cipherConfigurationPrefix,
      final String encryptionConfigurationPrefix
  ) {

    this.isKeyConverter = isKey;

    contextProvider.configure(conf, encryptionConfigurationPrefix);
  }

  @Override
  public byte[] fromConnectData(
      final String topic,
      final Headers headers,
      final Schema schema,
      final Object value
  ) {
    final SecuredConverterContext context = getContext(topic);
    return context.fromConnectData(topic, headers, schema, value);
  }

  @Override
  public byte[] fromConnectData(final String topic, final Schema schema, final Object value) {
    final Headers headers = new RecordHeaders();
    // Only a byte[] value is scanned for a header prefix; any other value reaches the context
    // unchanged with an empty header set.
    return fromConnectData(topic, headers, schema,
        value instanceof byte[] ? HeadersUtils.fromBytes((byte[]) value, headers) : value);
  }

  @Override
  public SchemaAndValue toConnectData(final String topic, final byte[] value) {
    final Headers headers = new RecordHeaders();

    final byte[] buffer = HeadersUtils.fromBytes(value, headers);
    return toConnectData(topic, headers, buffer);
  }

  @Override
  public SchemaAndValue toConnectData(
      final String topic,
      final Headers headers,
      final byte[] value
  ) {
    final SecuredConverterContext context = getContext(topic);

    // Headers embedded in the payload take precedence. When containsHeader finds them, a fresh
    // header set parsed from the payload replaces the caller's headers, and the remaining bytes
    // are decoded. Otherwise the caller's headers and bytes are used as given.
    if (HeadersUtils.containsHeader(value)) {
      final Headers headersToUse = new RecordHeaders();
      final byte[] buffer = HeadersUtils.fromBytes(value, headersToUse);
      return context.toConnectData(topic, headersToUse, buffer);
    } else {
      return context.toConnectData(topic, headers, value);
    }
  }

  private SecuredConverterContext getContext(final String topic) {
    // The factory builds a context from the encryption stack and configuration the provider
    // supplies for this topic; each context gets its own inner converter and decoder.
    return contextProvider.getContext(topic, (stack, configuration) -> {

      final Converter innerConverter = getInnerConverter();
      // The inner converter and decoder are configured here, before the context stores them.
      innerConverter.configure(configuration, isKeyConverter);

      final AbstractDecoder<byte[], byte[]> decoder = getDecoder(isKeyConverter);
      decoder.configure(configuration);

      return new SecuredConverterContext(stack, configuration,
                                         innerConverter, decoder, isKeyConverter);
    });
  }

  protected abstract Converter getInnerConverter();

  /**
   * The default decoder chain is just the payload decoder with this converter's prefix; subclasses
   * combine it with format-specific decoders.
   */
  protected AbstractDecoder<byte[], byte[]> getDecoder(final boolean isKey) {
    return new PayloadDecoder(getConfigurationPrefix());
  }

}
