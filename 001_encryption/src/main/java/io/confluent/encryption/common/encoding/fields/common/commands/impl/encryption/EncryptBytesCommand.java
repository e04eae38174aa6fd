/*
 * Encrypts a byte-valued field. The ByteBuffer's remaining bytes are copied to an array and
 * encrypted, together with the context and field name, by an EncryptionProcessor built from the
 * configuration. The ciphertext is returned in a new ByteBuffer.
 */
package io.confluent.encryption.common.encoding.fields.common.commands.impl.encryption;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.configuration.EncryptionProperties;
import io.confluent.encryption.common.encoding.crypto.processor.EncryptionProcessor;
import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.commands.AbstractFieldCommand;

import java.nio.ByteBuffer;
import java.util.Objects;

import org.apache.kafka.common.utils.Utils;

public class EncryptBytesCommand<T> extends AbstractFieldCommand<T> {

  private final EncryptionProcessor processor;

  public EncryptBytesCommand(EncryptionProperties configuration, SecuredSchema.Field field) {
    super(field);
    // Fails fast with NullPointerException when no configuration is given, before the processor is
    // built.
    Objects.requireNonNull(configuration);
    this.processor = new EncryptionProcessor(configuration);
  }

  @Override
  public Object processValue(Object in, EncodingExecutionContext ctx) {
    // The value must be a ByteBuffer, or the cast throws ClassCastException.
    byte[] encryptedBytes = this.processor.encrypt(Utils.toArray((ByteBuffer)in), ctx, getField().getName());
    return ByteBuffer.wrap(encryptedBytes);
  }
}
