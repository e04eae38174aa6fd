/*
 * Decrypts a byte-valued field. The incoming ByteBuffer's remaining bytes are copied to an array
 * and passed, with the execution context and the field name, to a DecryptionProcessor built from
 * the encryption configuration. The clear bytes come back wrapped in a new ByteBuffer.
 */
package io.confluent.encryption.common.encoding.fields.common.commands.impl.encryption;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.configuration.EncryptionProperties;
import io.confluent.encryption.common.encoding.crypto.processor.DecryptionProcessor;
import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.commands.AbstractFieldCommand;

import java.nio.ByteBuffer;

import org.apache.kafka.common.utils.Utils;

public class DecryptBytesCommand<T> extends AbstractFieldCommand<T> {

  private final DecryptionProcessor processor;

  public DecryptBytesCommand(EncryptionProperties configuration, SecuredSchema.Field field) {
    super(field);
    this.processor = new DecryptionProcessor(configuration);
  }

  @Override
  public Object processValue(Object in, EncodingExecutionContext ctx) {
    // The cast fails with ClassCastException if the field value is not a ByteBuffer, and a null
    // value fails as well.
    byte[] clearBytes = this.processor.decrypt(Utils.toArray((ByteBuffer)in), ctx, getField().getName());
    return ByteBuffer.wrap(clearBytes);
  }
}
