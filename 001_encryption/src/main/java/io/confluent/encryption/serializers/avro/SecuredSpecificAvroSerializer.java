/*
 * Secured serializer for Avro SpecificRecord types. Before the generic base is configured, the
 * configs pass through AvroUtils.withSpecificAvroEnabled. Values are written by an
 * AvroFieldSerializer.
 */
package io.confluent.encryption.serializers.avro;

import io.confluent.encryption.serializers.SecuredGenericSerializer;
import io.confluent.encryption.serializers.internal.AvroFieldSerializer;
import io.confluent.encryption.serializers.utils.AvroUtils;

import java.util.Map;

import org.apache.avro.specific.SpecificRecord;
import org.apache.kafka.common.serialization.Serializer;

public class SecuredSpecificAvroSerializer<T extends SpecificRecord>
    extends SecuredGenericSerializer<T> {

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
  protected Serializer<T> getInnerSerializer(String configurationPrefix) {
    // The prefix lets the field serializer read its settings under the same configuration
    // namespace as the base.
    return new AvroFieldSerializer<>(configurationPrefix, getEncryptionStack());
  }
}
