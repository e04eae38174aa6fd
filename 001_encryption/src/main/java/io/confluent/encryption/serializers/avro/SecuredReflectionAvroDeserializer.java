/*
 * Secured deserializer for reflection-based Avro. configure hands the generic base a config map
 * returned by AvroUtils.withReflectionAvroEnabled in place of the caller's map. The inner
 * deserializer is an AvroFieldDeserializer that shares the base's encryption stack.
 */
package io.confluent.encryption.serializers.avro;

import io.confluent.encryption.serializers.SecuredGenericDeserializer;
import io.confluent.encryption.serializers.internal.AvroFieldDeserializer;
import io.confluent.encryption.serializers.utils.AvroUtils;

import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;

public class SecuredReflectionAvroDeserializer<T> extends SecuredGenericDeserializer<T> {

  private final Class<T> tClass;

  public SecuredReflectionAvroDeserializer(Class<T> tClass) {
    this.tClass = tClass;
  }

  @Override
  public void configure(Map<String, ?> configs,
      boolean isKey,
      String cipherConfigurationPrefix,
      String encryptionConfigurationPrefix) {
    super.configure(
        AvroUtils.withReflectionAvroEnabled(configs),
        isKey,
        cipherConfigurationPrefix,
        encryptionConfigurationPrefix
    );
  }

  @Override
  protected Deserializer<T> getInnerDeserializer(String configurationPrefix) {
    // The configuration prefix is not passed on; the field deserializer receives only the
    // encryption stack.
    return new AvroFieldDeserializer<>(getEncryptionStack());
  }

}
