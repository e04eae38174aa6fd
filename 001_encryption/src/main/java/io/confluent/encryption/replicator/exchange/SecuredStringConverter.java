/*
 * Supplies the string decrypt and encrypt converters to the base class, creating a new instance of
 * each per configuration.
 */
package io.confluent.encryption.replicator.exchange;

public class SecuredStringConverter extends SecuredConverter {
  @Override
  protected io.confluent.encryption.replicator.decrypt.SecuredConverter getDecryptConverter() {
    return new io.confluent.encryption.replicator.decrypt.SecuredStringConverter();
  }

  @Override
  protected io.confluent.encryption.replicator.encrypt.SecuredConverter getEncryptConverter() {
    return new io.confluent.encryption.replicator.encrypt.SecuredStringConverter();
  }
}
