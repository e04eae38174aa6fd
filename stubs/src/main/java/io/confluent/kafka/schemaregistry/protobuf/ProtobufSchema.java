/* Stand-in for the maker's ProtobufSchema, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.protobuf;

import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Protobuf file. Its string is the base64 of a {@code FileDescriptorSet} holding the file and
 * its transitive dependencies, dependencies first; a message is found in it by its message-index
 * path (its index among the file's messages, then among each enclosing message's nested ones).
 */
public class ProtobufSchema implements ParsedSchema {

  private final FileDescriptor file;
  private final String canonical;

  public ProtobufSchema(Descriptor descriptor) {
    this.file = descriptor.getFile();
    Map<String, FileDescriptorProto> files = new LinkedHashMap<>();
    addWithDependencies(file, files);
    this.canonical = Base64.getEncoder().encodeToString(
        FileDescriptorSet.newBuilder().addAllFile(files.values()).build().toByteArray());
  }

  public ProtobufSchema(String schemaString) {
    try {
      Map<String, FileDescriptor> built = new HashMap<>();
      FileDescriptor last = null;
      for (FileDescriptorProto proto
          : FileDescriptorSet.parseFrom(Base64.getDecoder().decode(schemaString)).getFileList()) {
        FileDescriptor[] dependencies = proto.getDependencyList().stream()
            .map(built::get)
            .toArray(FileDescriptor[]::new);
        last = FileDescriptor.buildFrom(proto, dependencies);
        built.put(proto.getName(), last);
      }
      this.file = last;
    } catch (InvalidProtocolBufferException | DescriptorValidationException e) {
      throw new IllegalArgumentException("Invalid Protobuf schema", e);
    }
    this.canonical = schemaString;
  }

  private static void addWithDependencies(
      FileDescriptor file, Map<String, FileDescriptorProto> files) {
    if (!files.containsKey(file.getName())) {
      file.getDependencies().forEach(dependency -> addWithDependencies(dependency, files));
      files.put(file.getName(), file.toProto());
    }
  }

  /** The message at a message-index path of this file. */
  public Descriptor toDescriptor(List<Integer> indexes) {
    Descriptor descriptor = file.getMessageTypes().get(indexes.get(0));
    for (int index : indexes.subList(1, indexes.size())) {
      descriptor = descriptor.getNestedTypes().get(index);
    }
    return descriptor;
  }

  /** The message-index path of a message of this file. */
  public static List<Integer> toMessageIndexes(Descriptor descriptor) {
    List<Integer> indexes = new ArrayList<>();
    for (Descriptor d = descriptor; d != null; d = d.getContainingType()) {
      indexes.add(0, d.getIndex());
    }
    return indexes;
  }

  @Override
  public String schemaType() {
    return "PROTOBUF";
  }

  @Override
  public String canonicalString() {
    return canonical;
  }

  @Override
  public FileDescriptor rawSchema() {
    return file;
  }
}
