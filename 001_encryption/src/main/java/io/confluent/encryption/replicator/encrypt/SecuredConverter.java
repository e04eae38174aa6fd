/*
 * Base for encrypting Kafka Connect converters. Configuration records whether the converter serves
 * keys or values and hands the settings to a runtime context provider. Each conversion asks that
 * provider for the topic's context and supplies a factory that builds an inner converter and
 * encoder chain from the resolved configuration. Subclasses choose the inner converter and may
 * wrap the default payload encoder. Configuration must run before any conversion, because the
 * factory reads the stored key flag.
 */
package io.confluent.encryption.replicator.encrypt;

import io.confluent.encryption.common.configuration.SelfConfiguredSerDe;
import io.confluent.encryption.common.dynamic.RuntimeContextProvider;
import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.payload.PayloadEncoder;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.storage.Converter;

public abstract class SecuredConverter extends SelfConfiguredSerDe implements Converter {

  public static final String CONFIGURATION_PREFIX = "";

  private final RuntimeContextProvider<SecuredConverterContext> contextProvider =
      new RuntimeContextProvider<>();

  /**
   * Set in doConfiguration and read whenever the factory builds a context; it stays false, meaning
   * the value side, if configuration never ran.
   */
  private boolean isKeyConverter;

  /**
   * Passed to the payload, Base64 and Avro encoders built here and in subclasses.
   */
  public String getConfigurationPrefix() {
    return CONFIGURATION_PREFIX;
  }

  @Override
  protected void doConfiguration(
      Map<String, ?> conf,
      boolean isKey,
      String cipherConfigurationPrefix,
      String encryptionConfigurationPrefix) {
    this.isKeyConverter = isKey;
    // Only the encryption prefix goes to the provider; the cipher prefix is not used here.
    this.contextProvider.configure(
        conf,
        encryptionConfigurationPrefix
    );
  }

  @Override
  public byte[] fromConnectData(String topic, Headers headers, Schema schema, Object value) {
    final SecuredConverterContext context = getContext(topic);
    return context.fromConnectData(topic, headers, schema, value);
  }

  /**
   * Header-less variant: the encryption headers are prepended to the returned payload.
   */
  public byte[] fromConnectData(
      String topic,
      Schema schema,
      Object value
  ) {
    Headers headers = new RecordHeaders();
    byte[] encrypted = fromConnectData(topic, headers, schema, value);
    return HeadersUtils.prepend(headers, encrypted);
  }

  /**
   * Passes null headers; the context rejects every toConnectData call anyway.
   */
  public SchemaAndValue toConnectData(
      String topic,
      byte[] value
  ) {
    return toConnectData(topic, null, value);
  }

  @Override
  public SchemaAndValue toConnectData(String topic, Headers headers, byte[] value) {
    final SecuredConverterContext context = getContext(topic);
    return context.toConnectData(topic, headers, value);
  }

  private SecuredConverterContext getContext(final String topic) {
    return contextProvider.getContext(
        topic,
        (stack, configuration) -> {

          // The inner converter and encoder are created and configured inside the factory, so each
          // built context gets its own instances configured with that context's settings.
          Converter innerConverter = getInnerConverter();
          innerConverter.configure(configuration, isKeyConverter);
          AbstractEncoder<byte[], byte[]> encoder = getEncoder(isKeyConverter);
          encoder.configure(configuration);

          return new SecuredConverterContext(
              stack,
              configuration,
              innerConverter,
              encoder,
              isKeyConverter
          );
        }
    );
  }

  protected abstract Converter getInnerConverter();

  protected AbstractEncoder<byte[], byte[]> getEncoder(boolean isKey) {
    return new PayloadEncoder(getConfigurationPrefix());
  }


}
