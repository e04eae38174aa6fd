/*
 * Supplies the JSON Schema decrypt and encrypt converters to the base class, creating new
 * instances each time the base class configures itself.
 */
package io.confluent.encryption.replicator.exchange;

public class SecuredJSONSchemaConverter extends SecuredConverter {
  @Override
  protected io.confluent.encryption.replicator.decrypt.SecuredConverter getDecryptConverter() {
    return new io.confluent.encryption.replicator.decrypt.SecuredJSONSchemaConverter();
  }

  @Override
  protected io.confluent.encryption.replicator.encrypt.SecuredConverter getEncryptConverter() {
    return new io.confluent.encryption.replicator.encrypt.SecuredJSONSchemaConverter();
  }
}
