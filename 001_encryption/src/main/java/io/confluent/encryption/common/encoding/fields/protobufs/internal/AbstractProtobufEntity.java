/*
 * Shared state for the protobuf entities: the value to transform, the field it belongs to, and the
 * builder that each subclass's execute writes its results into.
 */
package io.confluent.encryption.common.encoding.fields.protobufs.internal;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

public abstract class AbstractProtobufEntity<T> implements ProtocolEntity {
  protected final T value;
  protected final Descriptors.FieldDescriptor descriptor;
  protected final Message.Builder messageBuilder;

  public AbstractProtobufEntity(
      T value,
      Descriptors.FieldDescriptor descriptor,
      Message.Builder messageBuilder
  ) {
    this.value = value;
    this.descriptor = descriptor;
    this.messageBuilder = messageBuilder;
  }

}
