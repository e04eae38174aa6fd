/*
 * Keeps one encryption stack, byte encoder and inner serializer per thread, each created lazily on
 * that thread's first request. configure stores the config map, prefix and two factories shared by
 * all threads; each getter returns the calling thread's instance, building and storing it when the
 * slot is empty. configure must precede getEncoder and getInnerSerializer, which throw
 * NotConfiguredException while their factory is unset. Unlike the deserializer context, a stack
 * explicitly set to null is kept as null rather than rebuilt.
 */
package io.confluent.encryption.serializers.internal;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.serializers.exceptions.NotConfiguredException;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TLSSerializerContext<T> {
  private static final Logger log = LoggerFactory.getLogger(TLSSerializerContext.class);

  /**
   * Wrapper that separates "never set" (no wrapper) from "set to null" (wrapper holding null) in
   * the stack slot.
   */
  private static class Nullable<K> {
    private final K value;

    public K getValue() {
      return value;
    }

    public Nullable(K value) {
      this.value = value;
    }
  }

  /**
   * Holds wrappers rather than stacks, so a stored null survives ThreadLocal's null-means-empty
   * rule.
   */
  private final ThreadLocal<Nullable<EncryptionStack>> stackThreadLocal = new ThreadLocal<>();
  private final ThreadLocal<AbstractEncoder<byte[], byte[]>> encoderThreadLocal = new ThreadLocal<>();
  private final ThreadLocal<Serializer<T>> serializerThreadLocal = new ThreadLocal<>();
  private Map<String, ?> configs;
  private String encryptionConfigurationPrefix;
  private Supplier<AbstractEncoder<byte[], byte[]>> encoderSupplier;
  private Supplier<Serializer<T>> serializerSupplier;

  public void configure(Map<String, ?> configs,
      String encryptionConfigurationPrefix,
      Supplier<AbstractEncoder<byte[], byte[]>> encoderSupplier,
      Supplier<Serializer<T>> serializerSupplier) {
    Objects.requireNonNull(encoderSupplier);
    Objects.requireNonNull(serializerSupplier);
    this.encryptionConfigurationPrefix = encryptionConfigurationPrefix;
    this.configs = configs;
    this.encoderSupplier = encoderSupplier;
    this.serializerSupplier = serializerSupplier;
  }

  /**
   * Only a missing wrapper triggers a build; e.g. after setEncryptionStack(null) this returns null
   * on that thread instead of a new stack.
   */
  public EncryptionStack getEncryptionStack() {
    synchronized (this){
      Nullable<EncryptionStack> stackAsNullable = this.stackThreadLocal.get();
      if (stackAsNullable == null) {
        stackAsNullable = new Nullable<>(new EncryptionStack(this.configs, this.encryptionConfigurationPrefix));
        this.stackThreadLocal.set(stackAsNullable);
      }
      return stackAsNullable.getValue();
    }
  }

  /**
   * Wrapping even a null stack marks this thread's slot as set, which suppresses the lazy build.
   */
  public void setEncryptionStack(EncryptionStack stack) {
    synchronized (this) {
      this.stackThreadLocal.set(new Nullable<>(stack));
    }
  }

  /**
   * Synchronized on this context, so encoder supplier calls from different threads never overlap;
   * each thread still gets its own encoder.
   */
  public synchronized AbstractEncoder<byte[], byte[]> getEncoder() {
    AbstractEncoder<byte[], byte[]> encoder = this.encoderThreadLocal.get();
    if (encoder == null) {
      if (encoderSupplier == null) {
        log.error("Encoder supplier is null. TLSSerializerContext might not be configured.");
        throw new NotConfiguredException(
            "Encoder supplier is null. TLSSerializerContext might not be configured.",
            "encoderSupplier");
      }
      // The supplier runs once per thread, on that thread's first request.
      encoder = this.encoderSupplier.get();
      this.encoderThreadLocal.set(encoder);
    }
    return encoder;
  }

  /**
   * Not synchronized: the serializer supplier may run on several threads at once, each filling
   * only its own slot.
   */
  public Serializer<T> getInnerSerializer() {
    Serializer<T> serializer = this.serializerThreadLocal.get();
    if (serializer == null) {
      if (serializerSupplier == null) {
        log.error("Serializer supplier is null. TLSSerializerContext might not be configured.");
        throw new NotConfiguredException(
            "Serializer supplier is null. TLSSerializerContext might not be configured.",
            "serializerSupplier");
      }
      serializer = serializerSupplier.get();
      this.serializerThreadLocal.set(serializer);
    }
    return serializer;
  }
}
