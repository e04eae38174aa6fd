/*
 * Rebuilds a consumed ConsumerRecord with a new key, value and serialized sizes, while keeping its
 * topic, partition, offset, timestamp, headers and leader epoch. The constructor inspects
 * ConsumerRecord's public constructors by reflection once and picks one of two lambdas. Every
 * later getRecord call then goes through that lambda without any more reflection.
 */
package io.confluent.encryption.ksql.internal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.record.TimestampType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerRecordProvider<K, V> {

  /**
   * Receives the original record for its metadata, plus the replacement key, value and their
   * sizes.
   */
  private interface Supplier<K, V> {
    ConsumerRecord<K, V> getRecord(ConsumerRecord<K, V> input, int serializedKeySize, K key,
        int serializedValueSize, V value);
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerRecordProvider.class);
  /**
   * Expected parameter types of the 11-argument constructor, in order. Null entries are skipped
   * during matching because generic parameters are not reported as plain Class objects.
   */
  private static final List<Type> types70 = Arrays.asList(
      // 7.0 constructor is:
      //  public ConsumerRecord(final String topic,
      //        final int partition,
      //        final long offset,
      //        final long timestamp,
      //        final TimestampType timestampType,
      //        final int serializedKeySize,
      //        final int serializedValueSize,
      //        final K key,
      //        final V value,
      //        final Headers headers,
      //        final Optional<Integer> leaderEpoch) {
      String.class,
      int.class,
      long.class,
      long.class,
      TimestampType.class,
      int.class,
      int.class,
      null, // generic key type, not checked
      null, // generic value type, not checked
      Headers.class,
      null); // generic Optional<Integer>, not checked
  /**
   * Chosen once in the constructor and never changed afterwards.
   */
  private final Supplier<K, V> supplier;

  public ConsumerRecordProvider() {
    // Starts true and is reset only when a constructor with exactly 11 parameters is compared. It
    // is therefore still true after the loop if no 11-parameter constructor exists.
    boolean found70 = true;
    for (final Constructor<?> c : ConsumerRecord.class.getConstructors()) {
      final Type[] ts = c.getGenericParameterTypes();
      // Constructors with any other parameter count are skipped without changing found70. For
      // example, a 12-parameter constructor is ignored here.
      if (ts.length == types70.size()) {
        found70 = true;
        for (int i = 0; i < ts.length; i++) {
          // Compares by identity, which is enough for Class objects.
          if (types70.get(i) != null && ts[i] != types70.get(i)) {
            found70 = false;
            break;
          }
        }
        // Stops at the first full match so that found70 stays true.
        if (found70) {
          break;
        }
      }
    }
    if (found70) {
      LOGGER.info("Using 7.0 ConsumerRecord.");
      supplier = (input, serializedKeySize, key, serializedValueSize, value) -> new ConsumerRecord<>(
          input.topic(), input.partition(), input.offset(), input.timestamp(),
          input.timestampType(), serializedKeySize, serializedValueSize, key, value,
          input.headers(), input.leaderEpoch());

    } else {
      LOGGER.info("Using 5.x ConsumerRecord.");
      // Uses the 12-argument form, with an extra null placed right after timestampType.
      supplier = (input, serializedKeySize, key, serializedValueSize, value) -> new ConsumerRecord<>(
          input.topic(), input.partition(), input.offset(), input.timestamp(),
          input.timestampType(), null, serializedKeySize, serializedValueSize, key, value,
          input.headers(), input.leaderEpoch());
    }
  }

  public ConsumerRecord<K, V> getRecord(final ConsumerRecord<K, V> input,
      final int serializedKeySize, final K key, final int serializedValueSize,
      final V value) {
    return supplier.getRecord(input, serializedKeySize, key, serializedValueSize, value);
  }
}
