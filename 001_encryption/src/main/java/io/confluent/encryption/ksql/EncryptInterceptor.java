/*
 * Sends each outgoing record through an encryption context chosen by its topic. Only keys and
 * values that are byte arrays go to the context; all others pass through unchanged. Contexts come
 * from a RuntimeContextProvider and get the shared SerializationTypesCache, both set up in
 * doConfiguration, which must run before onSend. A new record is built with the original topic,
 * partition, timestamp and headers.
 */
package io.confluent.encryption.ksql;

import io.confluent.encryption.common.configuration.SelfConfiguredSerDe;
import io.confluent.encryption.common.dynamic.RuntimeContextProvider;
import io.confluent.encryption.ksql.internal.EncryptInterceptorContext;

import java.util.Map;

import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class EncryptInterceptor<K, V> extends SelfConfiguredSerDe
    implements ProducerInterceptor<K, V> {

  private final RuntimeContextProvider<EncryptInterceptorContext<K, V>> contextProvider =
      new RuntimeContextProvider<>();
  private SerializationTypesCache serializationTypesCache;

  @Override
  public ProducerRecord<K, V> onSend(final ProducerRecord<K, V> producerRecord) {
    final EncryptInterceptorContext<K, V> context =
        contextProvider.getContext(producerRecord.topic(),
            (stack, configuration) ->
                new EncryptInterceptorContext<>(stack, configuration, serializationTypesCache));

    K key = producerRecord.key();
    // A key of any other type, including null, is left untouched.
    if (key instanceof byte[]) {
      key = context.handleKey(
          producerRecord.topic(), producerRecord.headers(), (byte[]) key);
    }

    V value = producerRecord.value();
    // A value of any other type, including null, is left untouched.
    if (value instanceof byte[]) {
      value = context.handleValue(
          producerRecord.topic(), producerRecord.headers(), (byte[]) value);
    }

    // The same headers object that was passed to the handlers goes into the new record.
    return new ProducerRecord<>(
        producerRecord.topic(), producerRecord.partition(), producerRecord.timestamp(),
        key, value, producerRecord.headers());
  }

  /**
   * Acknowledgements need no handling, since all the work is done in onSend.
   */
  @Override
  public void onAcknowledgement(final
                                RecordMetadata recordMetadata, final Exception e) {
  }

  @Override
  public void close() {

  }

  @Override
  protected void doConfiguration(final Map<String, ?> cfg, final boolean isKey,
                                 final String cipherConfigurationPrefix,
                                 final String encryptionConfigurationPrefix) {

    // The cache is rebuilt on each configuration, so the lookups it holds start empty.
    this.serializationTypesCache = new SerializationTypesCache();
    this.serializationTypesCache.configure(cfg);

    contextProvider.configure(cfg, encryptionConfigurationPrefix);
  }
}
