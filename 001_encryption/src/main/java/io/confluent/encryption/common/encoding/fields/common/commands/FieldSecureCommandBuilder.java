/*
 * Turns a schema into the tree of field commands used when securing records. build gets a metadata
 * provider from the policy and walks the provider's object schema recursively. Objects become
 * ObjectCommand nodes, arrays become ListCommand and maps become MapCommand, union branches are
 * flattened into the parent's list, and any other type becomes a SecuredCommandFactory leaf when
 * its field has metadata. A registry of object full names, shared across the walk, lets repeated
 * or self-referencing object types reuse one list through ObjectReferenceCommand, which keeps
 * recursive schemas from looping forever.
 */
package io.confluent.encryption.common.encoding.fields.common.commands;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.SecuredSchema.Field;
import io.confluent.encryption.common.encoding.fields.SecuredSchema.Type;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldSecureCommandBuilder {

  private static final Logger LOGGER
      = LoggerFactory.getLogger(FieldSecureCommandBuilder.class);

  /**
   * Builder state stays null until the with* calls; build dereferences only metadataPolicy
   * directly and hands the rest to it.
   */
  private String topic;
  private String subject;
  private SecuredSchema schema;
  private MetadataPolicy metadataPolicy;

  //********************************************************************
  // BUILDER METHODS
  //********************************************************************
  public FieldSecureCommandBuilder withTopic(String topic) {
    this.topic = topic;
    return this;
  }

  public FieldSecureCommandBuilder withSubject(String subject) {
    this.subject = subject;
    return this;
  }

  public FieldSecureCommandBuilder withSchema(SecuredSchema schema) {
    this.schema = schema;
    return this;
  }

  public FieldSecureCommandBuilder withMetadataPolicy(MetadataPolicy metadataPolicy) {
    this.metadataPolicy = metadataPolicy;
    return this;
  }

  public static FieldSecureCommandBuilder newBuilder() {
    return new FieldSecureCommandBuilder();
  }

  private FieldSecureCommandBuilder() {
  }

  /**
   * withMetadataPolicy must be called first, or this throws NullPointerException. Each build
   * starts a fresh registry, so object reuse applies within one schema only.
   */
  public <T> FieldSecureCommand<T> build() {
    MetadataProvider metadataProvider =
        metadataPolicy.getMetadataProvider(topic, subject, schema);
    Map<String, List<AbstractFieldCommand<T>>> commandsRegistry = new HashMap<>();
    // Commands are built from the provider's object schema, not from the schema field directly.
    List<AbstractFieldCommand<T>> commands =
        buildCommands(metadataProvider.getObjectSchema(), metadataProvider, commandsRegistry);

    return new FieldSecureCommand<>(commands, metadataProvider, commandsRegistry);
  }

  private static <T> List<AbstractFieldCommand<T>> buildCommands(
      SecuredSchema schema,
      MetadataProvider metadataProvider,
      Map<String, List<AbstractFieldCommand<T>>> commandsRegistry) {
    List<AbstractFieldCommand<T>> genericRecordCommands = new ArrayList<>();
    List<Field> fields = schema.getFields();
    // A null field list yields an empty command list rather than an error.
    if (fields == null) {
      LOGGER.debug("No fields returned, just moving on.");
      return genericRecordCommands;
    }

    for (Field field: fields) {
      SecuredSchema fieldSchema = field.getSchema();
      List<AbstractFieldCommand<T>> commands =
          buildCommands(field, fieldSchema, fieldSchema.getType(), metadataProvider, commandsRegistry);
      // The results of all fields are concatenated into one flat list for this object level.
      if (!commands.isEmpty()) {
        genericRecordCommands.addAll(commands);
      }
    }

    return genericRecordCommands;
  }

  private static <T> List<AbstractFieldCommand<T>> buildCommands(
      Field field,
      SecuredSchema fieldSchema,
      Type type,
      MetadataProvider metadataProvider,
      Map<String, List<AbstractFieldCommand<T>>> commandsRegistry) {

    List<AbstractFieldCommand<T>> genericRecordCommands = new ArrayList<>();
    switch (type) {
      case OBJECT:
        String objectName = fieldSchema.getFullName();
        // The registry key is the object's full name, so a second occurrence of the same type,
        // whether a sibling field or a nested self-reference, becomes a reference instead of a
        // rebuilt subtree.
        if (commandsRegistry.containsKey(objectName)) {
          // Already recorded, we putting now a reference
          genericRecordCommands.add(
              new ObjectReferenceCommand<>(
                  fieldSchema.getFullName(),
                  field,
                  commandsRegistry.get(objectName)));

          return genericRecordCommands;
        }

        // Recording empty instance, will populate with the same reference
        commandsRegistry.put(objectName, genericRecordCommands);

        List<AbstractFieldCommand<T>> subCommands
            = buildCommands(fieldSchema, metadataProvider, commandsRegistry);
        // An object with no processable fields adds nothing, but its name stays registered with an
        // empty list, and any later reference points at that empty list.
        if (!subCommands.isEmpty()) {
          genericRecordCommands
              .add(new ObjectCommand<>(fieldSchema.getFullName(), field, subCommands));
        }
        break;
      case MAP:
        buildMapCommands(field, fieldSchema, metadataProvider, genericRecordCommands,
            commandsRegistry);
        break;
      case ARRAY:
        buildArrayCommands(field, fieldSchema, metadataProvider, genericRecordCommands,
            commandsRegistry);
        break;
      case UNION:
        buildUnionCommands(field, fieldSchema, metadataProvider, genericRecordCommands,
            commandsRegistry);
        break;
      default:
        // Every type not handled above ends here. Metadata is looked up for the enclosing field,
        // so a field nested in an array, map or union uses that field's metadata.
        buildPrimitiveCommands(field, fieldSchema, metadataProvider.getMetadata(field),
            genericRecordCommands);
        break;
    }

    return genericRecordCommands;
  }

  private static <T> void buildUnionCommands(
      Field field,
      SecuredSchema fieldSchema,
      MetadataProvider metadataProvider,
      List<AbstractFieldCommand<T>> genericRecordCommands,
      Map<String, List<AbstractFieldCommand<T>>> commandsRegistry) {

    // Only branches accepted by isSupported are walked, and the commands from all of them are
    // appended side by side under the same field.
    fieldSchema.getTypes()
        .stream()
        .filter(SecuredSchema::isSupported)
        .forEach(schemaType -> {
          List<AbstractFieldCommand<T>> commands =
              buildCommands(field, schemaType, schemaType.getType(), metadataProvider, commandsRegistry);
          if (!commands.isEmpty()) {
            genericRecordCommands.addAll(commands);
          }
        });
  }

  private static <T> void buildArrayCommands(
      Field field,
      SecuredSchema fieldSchema,
      MetadataProvider metadataProvider,
      List<AbstractFieldCommand<T>> genericRecordCommands,
      Map<String, List<AbstractFieldCommand<T>>> commandsRegistry) {
    // getValueType gives the element schema; the element commands are wrapped in one ListCommand
    // bound to the array field.
    SecuredSchema arrayType = fieldSchema.getValueType();

    List<AbstractFieldCommand<T>> arrayCommands
        = buildCommands(field, arrayType, arrayType.getType(), metadataProvider, commandsRegistry);
    if (!arrayCommands.isEmpty()) {
      genericRecordCommands.add(new ListCommand<>(field, arrayCommands));
    }
  }

  private static <T> void buildMapCommands(
      Field field,
      SecuredSchema fieldSchema,
      MetadataProvider metadataProvider,
      List<AbstractFieldCommand<T>> genericRecordCommands,
      Map<String, List<AbstractFieldCommand<T>>> commandsRegistry) {
    // Only the map's value schema is walked, so map keys get no commands.
    SecuredSchema valueType = fieldSchema.getValueType();
    List<AbstractFieldCommand<T>> mapCommands =
        buildCommands(field, valueType, valueType.getType(), metadataProvider, commandsRegistry);
    if (!mapCommands.isEmpty()) {
      genericRecordCommands.add(new MapCommand<>(field, mapCommands));
    }
  }

  private static <T> void buildPrimitiveCommands(
      Field field,
      SecuredSchema fieldSchema,
      Metadata metadata,
      List<AbstractFieldCommand<T>> genericRecordCommands) {
    // A field without metadata produces no command and is skipped without logging.
    if (metadata == null) {
      return;
    }

    // The second argument is true here and false in FieldUnsecureCommandBuilder. A null result
    // means the factory has no command for this type, which is only logged at debug level.
    AbstractFieldCommand<T> cmd = SecuredCommandFactory
        .getCommand(metadata, true,
            fieldSchema, field);
    if (cmd != null) {
      genericRecordCommands.add(cmd);
    } else {
      LOGGER.debug("Unsupported type '{}' for field '{}'.",
          fieldSchema.getType(), field.getName());
    }
  }

}
