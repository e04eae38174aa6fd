/*
 * Turns an object into bytes in two stages. A field encoder first encodes the object; it is built
 * from the registry client and subject name strategy of a subclass-supplied InnerSerializer. That
 * serializer then writes the result, using the topic and headers from the execution context.
 * configure creates both collaborators and must run before processEncoding.
 */
package io.confluent.encryption.ksql.internal.encoding;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.serializers.internal.InnerSerializer;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

public abstract class AbstractInnerEncoder extends AbstractEncoder<Object, byte[]> {

  private final boolean isKeyEncoder;
  // Serializes the field-encoded object to bytes
  private InnerSerializer<Object> serializer;
  private AbstractEncoder<Object, Object> fieldEncoder;

  /**
   * Exposed so subclasses can pass the same key-or-value flag to the serializers they build in
   * getSerializer.
   */
  public boolean isKeyEncoder() {
    return isKeyEncoder;
  }

  protected AbstractInnerEncoder(boolean isKeyEncoder) {
    this.isKeyEncoder = isKeyEncoder;
  }

  @Override
  protected byte[] processEncoding(Object dataToEncode, EncodingExecutionContext executionContext) {
    return serializer.serialize(executionContext.getTopic(), executionContext.getHeaders(),
        fieldEncoder.encode(dataToEncode, executionContext));
  }

  @Override
  public void configure(final Map<String, ?> configs) {
    serializer = getSerializer();
    // This serializer must be configured before the field encoder is built below, because that
    // encoder takes its registry client and subject strategy from it.
    serializer.configure(configs, isKeyEncoder);

    //Encodes the fields on their own
    fieldEncoder = getEncoder(isKeyEncoder, serializer.getSchemaRegistryClient(),
        serializer.getSubjectNameStrategy(isKeyEncoder));
    fieldEncoder.configure(configs);
  }

  protected abstract InnerSerializer<Object> getSerializer();

  protected abstract AbstractEncoder<Object, Object> getEncoder(boolean isKeyEncoder,
      SchemaRegistryClient schemaRegistryClient, SubjectNameStrategy subjectNameStrategy);
}
