/* Stand-in for the maker's KafkaProtobufDeserializer, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers.protobuf;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;

import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaProvider;
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDe;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Reads what {@link KafkaProtobufSerializer} writes: into the generated class of
 * {@code specific.protobuf.key.type} / {@code specific.protobuf.value.type} when set, else into a
 * {@link DynamicMessage} of the writer's message type.
 */
public class KafkaProtobufDeserializer<T extends Message> extends AbstractKafkaSchemaSerDe
    implements Deserializer<T> {

  private Class<?> specificType;

  public KafkaProtobufDeserializer() {
  }

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    configureSerDe(configs, new ProtobufSchemaProvider(), isKey);
    String key = isKey ? "specific.protobuf.key.type" : "specific.protobuf.value.type";
    specificType = configs.get(key) == null
        ? null : (Class<?>) ConfigDef.parseType(key, configs.get(key), ConfigDef.Type.CLASS);
  }

  @Override
  @SuppressWarnings("unchecked")
  public T deserialize(String topic, byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    try {
      ProtobufSchema schema = (ProtobufSchema) readSchema(buffer);
      CodedInputStream in =
          CodedInputStream.newInstance(bytes, buffer.position(), buffer.remaining());
      List<Integer> indexes = new ArrayList<>(List.of(0));
      int count = in.readSInt32();
      if (count > 0) {
        indexes.clear();
        for (int i = 0; i < count; i++) {
          indexes.add(in.readSInt32());
        }
      }
      Descriptor descriptor = schema.toDescriptor(indexes);
      return (T) (specificType == null ? DynamicMessage.parseFrom(descriptor, in)
          : ((Message) specificType.getMethod("getDefaultInstance").invoke(null))
              .getParserForType().parseFrom(in));
    } catch (IOException | ReflectiveOperationException | ClassCastException e) {
      throw new SerializationException("Error deserializing Protobuf message", e);
    }
  }
}
