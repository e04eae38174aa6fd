/*
 * Turns raw message bytes into a decoded object in two stages. First a subclass-supplied
 * InnerDeserializer reads the bytes, using the topic and headers from the execution context. Then
 * a subclass-supplied field decoder processes that object; the field decoder is built from the
 * deserializer's Schema Registry client and subject name strategy. configure must run before
 * processDecoding, because it creates both collaborators.
 */
package io.confluent.encryption.ksql.internal.decoding;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.serializers.internal.InnerDeserializer;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

public abstract class AbstractInnerDecoder extends AbstractDecoder<byte[], Object> {

  // Deserializes the retrieved message before passing it for decoding to fieldDecoder
  private InnerDeserializer<Object> deserializer;
  private final boolean isKeyDecoder;
  private AbstractDecoder<Object, Object> fieldDecoder;

  protected AbstractInnerDecoder(boolean isKeyDecoder) {
    this.isKeyDecoder = isKeyDecoder;
  }

  @Override
  protected Object processDecoding(byte[] dataToDecode, EncodingExecutionContext executionContext) {
    return fieldDecoder.decode(deserializer.deserialize(executionContext.getTopic(),
        executionContext.getHeaders(), dataToDecode),executionContext);
  }

  @Override
  public void configure(final Map<String, ?> map) {
    deserializer = getDeserializer();
    deserializer.configure(map, isKeyDecoder);

    // The field decoder is built only after deserializer.configure, because it takes its registry
    // client and subject name strategy from the deserializer configured with the same map.
    fieldDecoder = getFieldDecoder(isKeyDecoder,deserializer.getSchemaRegistryClient(),
        deserializer.getSubjectNameStrategy(isKeyDecoder));
    fieldDecoder.configure(map);
  }

  protected abstract InnerDeserializer<Object> getDeserializer();

  protected abstract AbstractDecoder<Object, Object> getFieldDecoder(boolean isKeyDecoder,
     SchemaRegistryClient schemaRegistryClient, SubjectNameStrategy subjectNameStrategy);
}
