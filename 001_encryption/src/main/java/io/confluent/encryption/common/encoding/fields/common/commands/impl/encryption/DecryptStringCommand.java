/*
 * Decrypts a string-valued field by passing the value's text form, the execution context and the
 * field name to a DecryptionProcessor created once per command from the encryption configuration,
 * and returns what the processor yields.
 */
package io.confluent.encryption.common.encoding.fields.common.commands.impl.encryption;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.configuration.EncryptionProperties;
import io.confluent.encryption.common.encoding.crypto.processor.DecryptionProcessor;
import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.commands.AbstractFieldCommand;

public class DecryptStringCommand<T> extends AbstractFieldCommand<T> {

  private final DecryptionProcessor processor;

  public DecryptStringCommand(EncryptionProperties configuration, SecuredSchema.Field field) {
    super(field);
    this.processor = new DecryptionProcessor(configuration);
  }

  @Override
  public Object processValue(Object in, EncodingExecutionContext ctx) {
    // A null value throws NullPointerException here, because toString is called on it directly.
    return this.processor.decrypt(in.toString(), ctx, getField().getName());
  }
}
