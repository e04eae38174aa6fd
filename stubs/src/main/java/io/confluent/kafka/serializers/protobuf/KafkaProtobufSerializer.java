/* Stand-in for the maker's KafkaProtobufSerializer, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers.protobuf;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Message;

import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaProvider;
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDe;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.serialization.Serializer;

/**
 * Writes {@code 0x00}, schema id, the message-index path of the record's message type (zigzag
 * varints: the count, then the indexes; {@code [0]} as the single byte 0) and the message bytes.
 * The schema is the record's file, registered under the record's subject.
 */
public class KafkaProtobufSerializer<T extends Message> extends AbstractKafkaSchemaSerDe
    implements Serializer<T> {

  private final Map<Descriptor, ProtobufSchema> schemas = new ConcurrentHashMap<>();

  public KafkaProtobufSerializer() {
  }

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    configureSerDe(configs, new ProtobufSchemaProvider(), isKey);
  }

  @Override
  public byte[] serialize(String topic, T record) {
    if (record == null) {
      return null;
    }
    Descriptor descriptor = record.getDescriptorForType();
    ProtobufSchema schema = schemas.computeIfAbsent(descriptor, ProtobufSchema::new);
    return serializeWithHeader(getSubjectName(topic, isKey, record, schema), schema, out -> {
      CodedOutputStream coded = CodedOutputStream.newInstance(out);
      List<Integer> indexes = ProtobufSchema.toMessageIndexes(descriptor);
      if (indexes.equals(List.of(0))) {
        coded.writeSInt32NoTag(0);
      } else {
        coded.writeSInt32NoTag(indexes.size());
        for (int index : indexes) {
          coded.writeSInt32NoTag(index);
        }
      }
      record.writeTo(coded);
      coded.flush();
    });
  }
}
