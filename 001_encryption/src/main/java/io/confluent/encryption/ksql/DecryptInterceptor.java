/*
 * Rebuilds each polled batch, passing every record through a decryption context chosen by its
 * topic. Contexts come from a RuntimeContextProvider, and each one is given the shared
 * SerializationTypesCache. doConfiguration must run before any consume call, because it creates
 * that cache and configures the provider with the encryption prefix.
 */
package io.confluent.encryption.ksql;

import io.confluent.encryption.common.configuration.SelfConfiguredSerDe;
import io.confluent.encryption.common.dynamic.RuntimeContextProvider;
import io.confluent.encryption.ksql.internal.DecryptInterceptorContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerInterceptor;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

public class DecryptInterceptor<K, V> extends SelfConfiguredSerDe
    implements ConsumerInterceptor<K, V> {

  private SerializationTypesCache serializationTypesCache;
  private final RuntimeContextProvider<DecryptInterceptorContext<K, V>> contextProvider =
      new RuntimeContextProvider<>();

  @Override
  public ConsumerRecords<K, V> onConsume(final ConsumerRecords<K, V> consumerRecords) {
    // A new map is filled instead of changing the input batch; the result holds the returned
    // records, not the originals.
    final Map<TopicPartition, List<ConsumerRecord<K, V>>> recordsMap = new HashMap<>();
    consumerRecords.forEach(record -> processRecord(recordsMap, record));
    return new ConsumerRecords<>(recordsMap);
  }

  private void processRecord(final Map<TopicPartition, List<ConsumerRecord<K, V>>> recordsMap,
                             final ConsumerRecord<K, V> record) {
    // Records are grouped by topic and partition, and each list keeps the order in which the batch
    // was iterated.
    final List<ConsumerRecord<K, V>> records =
        recordsMap.computeIfAbsent(new TopicPartition(record.topic(), record.partition()),
            k -> new ArrayList<>());

    // The factory receives the stack and configuration that the provider supplies for this topic.
    final DecryptInterceptorContext<K, V> context =
        contextProvider.getContext(record.topic(),
            (stack, configuration) ->
                new DecryptInterceptorContext<>(stack, configuration, serializationTypesCache));

    // The record from the context takes the place of the consumed one in the output.
    records.add(context.onConsume(record));
  }

  /**
   * Commits need no handling, since all the work is done in onConsume.
   */
  @Override
  public void onCommit(final Map<TopicPartition, OffsetAndMetadata> map) {

  }

  /**
   * Nothing is released on close.
   */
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
