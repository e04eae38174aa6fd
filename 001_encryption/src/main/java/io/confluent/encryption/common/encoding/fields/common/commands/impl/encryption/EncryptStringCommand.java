/*
 * Encrypts a string-valued field. The value's text form, the execution context and the field name
 * go to an EncryptionProcessor created from the configuration when the command is built, and its
 * result replaces the field value.
 */
package io.confluent.encryption.common.encoding.fields.common.commands.impl.encryption;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.configuration.EncryptionProperties;
import io.confluent.encryption.common.encoding.crypto.processor.EncryptionProcessor;
import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.commands.AbstractFieldCommand;

public class EncryptStringCommand<T> extends AbstractFieldCommand<T> {

  private final EncryptionProcessor processor;

  public EncryptStringCommand(EncryptionProperties configuration, SecuredSchema.Field field) {
    super(field);
    this.processor = new EncryptionProcessor(configuration);
  }

  @Override
  public Object processValue(Object in, EncodingExecutionContext ctx) {
    // Any non-null value is accepted through toString, while null throws NullPointerException.
    return this.processor.encrypt(in.toString(), ctx, getField().getName());
  }
}
