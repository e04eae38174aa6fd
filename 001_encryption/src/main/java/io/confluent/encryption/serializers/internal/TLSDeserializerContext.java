/*
 * Keeps one encryption stack, byte decoder and inner deserializer per thread, each created lazily
 * on that thread's first request. configure stores the config map, prefix and two factories, which
 * every thread shares; each getter looks in the calling thread's slot and, when it is empty,
 * builds the object and stores it, so later calls on that thread get the same instance. configure
 * must precede getDecoder and getInnerDeserializer, which throw NotConfiguredException while their
 * factory is unset.
 */
package io.confluent.encryption.serializers.internal;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.serializers.exceptions.NotConfiguredException;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.kafka.common.serialization.Deserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TLSDeserializerContext<T> {
  private static final Logger log = LoggerFactory.getLogger(TLSDeserializerContext.class);

  /**
   * Per-thread slots: a value set by one thread is not seen by others, so each thread builds its
   * own instances.
   */
  private final ThreadLocal<EncryptionStack> stackThreadLocal = new ThreadLocal<>();
  private final ThreadLocal<AbstractDecoder<byte[], byte[]>> decoderThreadLocal = new ThreadLocal<>();
  private final ThreadLocal<Deserializer<T>> deserializerThreadLocal = new ThreadLocal<>();
  /**
   * Shared by all threads and read whenever a thread builds its stack.
   */
  private Map<String, ?> configs;
  private String encryptionConfigurationPrefix;
  private Supplier<AbstractDecoder<byte[], byte[]>> decoderSupplier;
  private Supplier<Deserializer<T>> deserializerSupplier;

  public void configure(Map<String, ?> configs,
                        String encryptionConfigurationPrefix,
                        Supplier<AbstractDecoder<byte[], byte[]>> decoderSupplier,
                        Supplier<Deserializer<T>> deserializerSupplier) {
    // Rejecting null here means the later null checks only trigger before configure has run.
    Objects.requireNonNull(decoderSupplier);
    Objects.requireNonNull(deserializerSupplier);
    this.encryptionConfigurationPrefix = encryptionConfigurationPrefix;
    this.configs = configs;
    this.decoderSupplier = decoderSupplier;
    this.deserializerSupplier = deserializerSupplier;
  }

  /**
   * Not synchronized. A stack set to null through setEncryptionStack reads back as empty, so the
   * next call builds a fresh stack from the stored configs and prefix.
   */
  public EncryptionStack getEncryptionStack() {
    EncryptionStack encryptionStack = this.stackThreadLocal.get();
    if (encryptionStack == null) {
      encryptionStack = new EncryptionStack(this.configs, this.encryptionConfigurationPrefix);
      this.stackThreadLocal.set(encryptionStack);
    }
    return encryptionStack;
  }

  /**
   * Replaces only the calling thread's stack; other threads keep theirs.
   */
  public synchronized void setEncryptionStack(EncryptionStack stack) {
    this.stackThreadLocal.set(stack);
  }

  /**
   * Synchronized on this context, so supplier calls from different threads never overlap, though
   * each thread fills only its own slot.
   */
  public synchronized AbstractDecoder<byte[], byte[]> getDecoder() {
    AbstractDecoder<byte[], byte[]> decoder = this.decoderThreadLocal.get();
    if (decoder == null) {
      if (decoderSupplier == null) {
        log.error("Decoder supplier is null. TLSDeserializerContext might not be configured.");
        throw new NotConfiguredException(
            "Decoder supplier is null. TLSDeserializerContext might not be configured.",
            "decoderSupplier");
      }
      // The supplier runs once per thread, on that thread's first request.
      decoder = this.decoderSupplier.get();
      this.decoderThreadLocal.set(decoder);
    }
    return decoder;
  }

  /**
   * Same lazy, per-thread, synchronized pattern as getDecoder, using the deserializer supplier.
   */
  public synchronized Deserializer<T> getInnerDeserializer() {
    Deserializer<T> deserializer = this.deserializerThreadLocal.get();
    if (deserializer == null) {
      if (deserializerSupplier == null) {
        log.error("Deserializer supplier is null. TLSDeserializerContext might not be configured.");
        throw new NotConfiguredException(
            "Deserializer supplier is null. TLSDeserializerContext might not be configured.",
            "deserializerSupplier");
      }
      deserializer = deserializerSupplier.get();
      this.deserializerThreadLocal.set(deserializer);
    }
    return deserializer;
  }
}
