/*
 * Builds the tree of field commands used to undo securing. Unlike the securing builder, the
 * metadata provider here is created with the record headers and a key-or-value flag, and only the
 * listed primitive types produce leaf commands. The schema walk is otherwise the same: objects,
 * arrays and maps wrap their child commands, and union branches are flattened. A registry of
 * object full names lets repeated or recursive object types share one command list through
 * ObjectReferenceCommand.
 */
package io.confluent.encryption.common.encoding.fields.common.commands;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.SecuredSchema.Field;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ListCommand;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.MapCommand;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectCommand;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectReferenceCommand;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.SecuredCommandFactory;
import io.confluent.encryption.common.encoding.fields.common.metadata.Metadata;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataPolicy;
import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldUnsecureCommandBuilder {

  private static final Logger LOGGER
      = LoggerFactory.getLogger(FieldUnsecureCommandBuilder.class);

  /**
   * Builder state set through the with* calls; headers, topic, subject and schema are passed
   * unchanged to the policy.
   */
  private String topic;
  private String subject;
  private SecuredSchema schema;
  private MetadataPolicy metadataPolicy;
  private Headers headers;

  //********************************************************************
  // BUILDER METHODS
  //********************************************************************
  public FieldUnsecureCommandBuilder withTopic(String topic) {
    this.topic = topic;
    return this;
  }

  public FieldUnsecureCommandBuilder withSubject(String subject) {
    this.subject = subject;
    return this;
  }

  public FieldUnsecureCommandBuilder withSchema(SecuredSchema schema) {
    this.schema = schema;
    return this;
  }

  public FieldUnsecureCommandBuilder withMetadataPolicy(MetadataPolicy metadataPolicy) {
    this.metadataPolicy = metadataPolicy;
    return this;
  }

  public FieldUnsecureCommandBuilder withHeaders(Headers headers) {
    this.headers = headers;
    return this;
  }

  public static FieldUnsecureCommandBuilder newBuilder() {
    return new FieldUnsecureCommandBuilder();
  }

  private FieldUnsecureCommandBuilder() {
  }

  /**
   * forKey is chosen on each build while headers come from builder state, so one builder can
   * produce both key and value commands for the same headers. metadataPolicy must be set, or this
   * throws NullPointerException.
   */
  public <T> FieldUnsecureCommand<T> build(boolean forKey) {
    MetadataProvider metadataProvider =
        metadataPolicy.getMetadataProvider(topic, headers, subject, schema, forKey);
    // A fresh registry is made on each build, so type reuse is limited to this one schema walk.
    Map<String, List<AbstractFieldCommand<T>>> commandsRegistry = new HashMap<>();
    List<AbstractFieldCommand<T>> commands =
        buildCommands(metadataProvider.getObjectSchema(), metadataProvider, commandsRegistry);

    return new FieldUnsecureCommand<>(commands, metadataProvider, commandsRegistry);
  }

  private static <T> List<AbstractFieldCommand<T>> buildCommands(
      SecuredSchema schema,
      MetadataProvider metadataProvider,
      Map<String, List<AbstractFieldCommand<T>>> commandsRegistry) {
    List<AbstractFieldCommand<T>> genericRecordCommands = new ArrayList<>();
    List<Field> fields = schema.getFields();
    // A null field list gives an empty command list.
    if (fields == null) {
      LOGGER.debug("No fields returned, just moving on.");
      return genericRecordCommands;
    }
    // The commands from all fields are concatenated in field order into one flat list.
    fields.forEach(field -> {
          List<AbstractFieldCommand<T>> commands
              = buildCommands(field, field.getSchema(), metadataProvider, commandsRegistry);
          if (!commands.isEmpty()) {
            genericRecordCommands.addAll(commands);
          }
        }
    );

    return genericRecordCommands;
  }

  private static <T> List<AbstractFieldCommand<T>> buildCommands(
      Field field,
      SecuredSchema fieldSchema,
      MetadataProvider metadataProvider,
      Map<String, List<AbstractFieldCommand<T>>> commandsRegistry) {
    List<AbstractFieldCommand<T>> genericRecordCommands = new ArrayList<>();

    // The type is read from fieldSchema itself, so union branches recurse here with their own
    // schema.
    switch (fieldSchema.getType()) {
      case UNION:
        handleUNION(genericRecordCommands, field, fieldSchema, metadataProvider, commandsRegistry);
        break;
      case OBJECT:
        String objectName = fieldSchema.getFullName();
        // The registry is keyed by full name, so any later field of the same object type,
        // including a nested self-reference, receives a reference to the registered list.
        if (commandsRegistry.containsKey(objectName)) {
          // Already recorded, we putting now a reference
          genericRecordCommands.add(
              new ObjectReferenceCommand<>(
                  objectName, field, commandsRegistry.get(objectName)));

          return genericRecordCommands;
        }

        // Recording empty instance, will populate with the same reference
        commandsRegistry.put(objectName, genericRecordCommands);

        handleRecord(genericRecordCommands, field, fieldSchema, metadataProvider, commandsRegistry);
        break;
      case MAP:
        handleMAP(genericRecordCommands, field, fieldSchema, metadataProvider, commandsRegistry);
        break;
      case ARRAY:
        handleArray(genericRecordCommands, field, fieldSchema, metadataProvider, commandsRegistry);
        break;
      // Only these types reach handlePrimitive; every other type falls to default and contributes
      // nothing.
      case BYTES:
      case STRING:
      case INT:
      case BOOLEAN:
      case FLOAT:
      case DOUBLE:
      case LONG:
        handlePrimitive(genericRecordCommands, field, fieldSchema, metadataProvider);
        break;
      default:
        break;
    }

    return genericRecordCommands;
  }

  private static <T> void handleUNION(
      List<AbstractFieldCommand<T>> genericRecordCommands,
      Field field,
      SecuredSchema fieldSchema,
      MetadataProvider metadataProvider,
      Map<String, List<AbstractFieldCommand<T>>> commandsRegistry) {
    // Only branches accepted by isSupported are walked, and their commands are appended side by
    // side for the same field.
    fieldSchema.getTypes()
        .stream()
        .filter(SecuredSchema::isSupported)
        .forEach(schemaType -> {
          List<AbstractFieldCommand<T>> commands
              = buildCommands(field, schemaType, metadataProvider, commandsRegistry);
          if (!commands.isEmpty()) {
            genericRecordCommands.addAll(commands);
          }
        });
  }

  private static <T> void handlePrimitive(
      List<AbstractFieldCommand<T>> genericRecordCommands,
      Field field,
      SecuredSchema fieldSchema,
      MetadataProvider metadataProvider) {
    // Metadata comes from the enclosing field, so elements of arrays and maps and union branches
    // share that field's metadata; no metadata means no command.
    Metadata metadata = metadataProvider.getMetadata(field);
    if (metadata == null) {
      LOGGER.debug("No metadata defined for field '{}'.", field.getName());
      return;
    }

    // The second argument is false here and true in the securing builder.
    genericRecordCommands.add(
        SecuredCommandFactory.getCommand(
            metadata, false,
            fieldSchema, field));
  }

  private static <T> void handleArray(
      List<AbstractFieldCommand<T>> genericRecordCommands,
      Field field,
      SecuredSchema fieldSchema,
      MetadataProvider metadataProvider,
      Map<String, List<AbstractFieldCommand<T>>> commandsRegistry) {
    // getValueType yields the element schema; the element commands go into one ListCommand bound
    // to the array field.
    SecuredSchema arrayType = fieldSchema.getValueType();
    List<AbstractFieldCommand<T>> arrayCommands
        = buildCommands(field, arrayType, metadataProvider, commandsRegistry);
    if (!arrayCommands.isEmpty()) {
      genericRecordCommands.add(new ListCommand<>(field, arrayCommands));
    }
  }

  private static <T> void handleMAP(
      List<AbstractFieldCommand<T>> genericRecordCommands,
      Field field,
      SecuredSchema fieldSchema,
      MetadataProvider metadataProvider,
      Map<String, List<AbstractFieldCommand<T>>> commandsRegistry) {
    // Only the value schema is walked, so map keys get no commands.
    SecuredSchema valueType = fieldSchema.getValueType();
    List<AbstractFieldCommand<T>> mapCommands
        = buildCommands(field, valueType, metadataProvider, commandsRegistry);
    if (!mapCommands.isEmpty()) {
      genericRecordCommands.add(new MapCommand<>(field, mapCommands));
    }
  }

  private static <T> void handleRecord(
      List<AbstractFieldCommand<T>> genericRecordCommands,
      Field field,
      SecuredSchema fieldSchema,
      MetadataProvider metadataProvider,
      Map<String, List<AbstractFieldCommand<T>>> commandsRegistry) {
    // An object with no processable fields adds nothing, but its name stays registered with an
    // empty list for any later references.
    List<AbstractFieldCommand<T>> recordCommands
        = buildCommands(fieldSchema, metadataProvider, commandsRegistry);
    if (!recordCommands.isEmpty()) {
      genericRecordCommands
          .add(new ObjectCommand<>(fieldSchema.getFullName(), field, recordCommands));
    }
  }

}
