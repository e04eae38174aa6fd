/*
 * Avro flavour of the field serializer: an AVRO field encryption encoder, given the configuration
 * prefix, the inner serializer's registry client and key or value subject strategy, transforms
 * fields before AvroInnerSerializer writes bytes.
 */
package io.confluent.encryption.serializers.internal;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.encoding.fields.avro.AVROFieldEncryptionEncoder;
import io.confluent.encryption.serializers.avro.internal.AvroInnerSerializer;

public class AvroFieldSerializer<T> extends AbstractFieldSerializer<T, AvroInnerSerializer> {
  public AvroFieldSerializer(String configurationPrefix, EncryptionStack stack) {
    super(stack, new AvroInnerSerializer(),
        (isKeyEncoder, serializer) -> new AVROFieldEncryptionEncoder<>(
            configurationPrefix, serializer.getSchemaRegistryClient(),
            serializer.getSubjectNameStrategy(isKeyEncoder)));
  }
}
