/*
 * Chooses the field command that encrypts, decrypts, tokenizes or detokenizes a secured field. The
 * public getCommand works out the field's type, preferring the field.type custom property over the
 * schema type. The private overload then picks the command class from the metadata kind and the
 * forEncoding flag. Unsupported type names, schema types or metadata kinds raise
 * NotSupportedException.
 */
package io.confluent.encryption.common.encoding.fields.common.commands.impl;

import io.confluent.encryption.common.encoding.configuration.EncryptionProperties;
import io.confluent.encryption.common.encoding.configuration.TokenizationProperties;
import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.commands.AbstractFieldCommand;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.encryption.DecryptBytesCommand;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.encryption.DecryptStringCommand;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.encryption.EncryptBytesCommand;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.encryption.EncryptStringCommand;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.tokenization.DetokenizeCommand;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.tokenization.TokenizeCommand;
import io.confluent.encryption.common.encoding.fields.common.metadata.Metadata;
import io.confluent.encryption.common.encoding.fields.common.metadata.impl.EncryptionMetadata;
import io.confluent.encryption.common.encoding.fields.common.metadata.impl.TokenizationMetadata;
import io.confluent.encryption.serializers.exceptions.NotSupportedException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SecuredCommandFactory {

  /**
   * This custom property overrides the schema's type; its value is matched case-insensitively
   * against string or bytes.
   */
  public static final String TYPE_KEY = "field.type";

  public static <T> AbstractFieldCommand<T> getCommand(Metadata metadata, boolean forEncoding, SecuredSchema fieldSchema, SecuredSchema.Field field) {
    Map<String, Object> properties = metadata.getCustomProperties();
    // A missing properties map or key gives null, while a non-String value fails this cast with
    // ClassCastException.
    String type = properties != null ? (String) properties.getOrDefault(TYPE_KEY, null) : null;
    if (StringUtils.isEmpty(type)) {
      // Without an override the schema type is used; when there is no schema either, the result is
      // null rather than an error.
      return fieldSchema != null ? getCommand(metadata, forEncoding, field, fieldSchema.getType()) : null;
    }
    SecuredSchema.Type fieldType;
    // For example, field.type 'Bytes' with encryption metadata and forEncoding true yields an
    // EncryptBytesCommand.
    if (type.equalsIgnoreCase("string")) {
      fieldType = SecuredSchema.Type.STRING;
    } else if (type.equalsIgnoreCase("bytes")) {
      fieldType = SecuredSchema.Type.BYTES;
    } else {
      throw new NotSupportedException(String.format("Type '%s' not supported for field '%s'.", type, field.getName()));
    }
    return getCommand(metadata, forEncoding, field, fieldType);
  }

  private static <T> AbstractFieldCommand<T> getCommand(Metadata metadata, boolean forEncoding, SecuredSchema.Field field, SecuredSchema.Type fieldType) {
    if (metadata instanceof EncryptionMetadata) {
      // Encryption properties are built from the metadata's general properties, not from its
      // custom properties.
      EncryptionProperties encryptionProperties = new EncryptionProperties(metadata.getProperties());
      switch (fieldType) {
        case STRING:
          return forEncoding ? new EncryptStringCommand<>(encryptionProperties, field)
              : new DecryptStringCommand<>(encryptionProperties, field);
        case BYTES:
          return forEncoding ? new EncryptBytesCommand<>(encryptionProperties, field)
              : new DecryptBytesCommand<>(encryptionProperties, field);
        default:
          // Encryption supports only STRING and BYTES, so any other field type throws here.
          throw new NotSupportedException(String.format("Type '%s' not supported for field '%s'.", fieldType, field.getName()));
      }
    } else if (metadata instanceof TokenizationMetadata) {
      TokenizationProperties tokenizationProperties = new TokenizationProperties(metadata.getProperties());
      // Tokenization ignores the field type, so the same two commands serve every type.
      return forEncoding ? new TokenizeCommand<>(tokenizationProperties, field) : new DetokenizeCommand<>(tokenizationProperties, field);
    } else {
      throw new NotSupportedException(String.format("Metadata type '%s' not supported.", metadata.getClass().getName()));
    }
  }

}
