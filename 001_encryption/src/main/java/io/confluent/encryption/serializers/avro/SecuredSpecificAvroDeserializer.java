/*
 * Secured deserializer for Avro SpecificRecord types. The configs pass through
 * AvroUtils.withSpecificAvroEnabled before the generic base is configured, and an
 * AvroFieldDeserializer built on the base's encryption stack reads values.
 */
package io.confluent.encryption.serializers.avro;

import io.confluent.encryption.serializers.SecuredGenericDeserializer;
import io.confluent.encryption.serializers.internal.AvroFieldDeserializer;
import io.confluent.encryption.serializers.utils.AvroUtils;

import java.util.Map;

import org.apache.avro.specific.SpecificRecord;
import org.apache.kafka.common.serialization.Deserializer;

public class SecuredSpecificAvroDeserializer<T extends SpecificRecord>
    extends SecuredGenericDeserializer<T> {

  @Override
  public void configure(Map<String, ?> configs, boolean isKey,
      String cipherConfigurationPrefix, String encryptionConfigurationPrefix) {
    super.configure(
        AvroUtils.withSpecificAvroEnabled(configs),
        isKey,
        cipherConfigurationPrefix,
        encryptionConfigurationPrefix);
  }

  @Override
  protected Deserializer<T> getInnerDeserializer(String configurationPrefix) {
    // The configuration prefix is ignored here; only the encryption stack is passed.
    return new AvroFieldDeserializer<>(getEncryptionStack());
  }
}
