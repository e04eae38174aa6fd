/*
 * Supplies the Avro decrypt converter and the Avro encrypt converter to the base class. Each
 * getter returns a new instance and is called once per configuration.
 */
package io.confluent.encryption.replicator.exchange;

public class SecuredAvroConverter extends SecuredConverter {
  @Override
  protected io.confluent.encryption.replicator.decrypt.SecuredConverter getDecryptConverter() {
    return new io.confluent.encryption.replicator.decrypt.SecuredAvroConverter();
  }

  @Override
  protected io.confluent.encryption.replicator.encrypt.SecuredConverter getEncryptConverter() {
    return new io.confluent.encryption.replicator.encrypt.SecuredAvroConverter();
  }
}
