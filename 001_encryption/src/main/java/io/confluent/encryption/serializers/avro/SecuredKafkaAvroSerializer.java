package io.confluent.encryption.serializers.avro;

import io.confluent.encryption.serializers.SecuredGenericSerializer;
import io.confluent.encryption.serializers.internal.AvroFieldSerializer;

import org.apache.kafka.common.serialization.Serializer;

/**
 * Generic serializer for Avro that writes AvroFieldString and can encrypt individual fields based
 * on the config of the encryption configuration. It also accepts a prefix to prepend to the
 * configurations in order to override them. To override a configuration, simply create the
 * configuration prefixed with "&lt;STRING_PASSED_IN&gt;.&lt;CONFIGURATION&gt;" and it will get
 * overridden.
 */
public class SecuredKafkaAvroSerializer
    extends SecuredGenericSerializer<Object> {

  @Override
  protected Serializer<Object> getInnerSerializer(String configurationPrefix) {
    // The prefix is handed to AvroFieldSerializer so field encryption settings can be overridden
    // per prefix; the deserializer counterpart does not take it.
    return new AvroFieldSerializer<>(configurationPrefix, getEncryptionStack());
  }
}
