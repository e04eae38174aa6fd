/*
 * Acts as a Connect value converter that takes raw bytes in and gives bytes out. A decrypt
 * converter turns the bytes into a schema and value, and an encrypt converter writes them back.
 * Subclasses only choose the two converter types. doConfiguration builds them and must run before
 * any conversion. The toConnectData direction always throws.
 */
package io.confluent.encryption.replicator.exchange;

import io.confluent.encryption.common.configuration.SelfConfiguredSerDe;
import io.confluent.encryption.serializers.utils.ConfigUtils;

import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.storage.Converter;

// Decrypts values with the "src" configuration and re-encrypts them with the "dst" configuration.
public abstract class SecuredConverter extends SelfConfiguredSerDe implements Converter {

  /**
   * Both stay null until doConfiguration, so converting earlier throws a NullPointerException.
   */
  private io.confluent.encryption.replicator.decrypt.SecuredConverter decryptConverter;
  private io.confluent.encryption.replicator.encrypt.SecuredConverter encryptConverter;

  @Override
  protected void doConfiguration(Map<String, ?> configuration, boolean isKey,
      String cipherConfigurationPrefix, String encryptionConfigurationPrefix) {
    decryptConverter = getDecryptConverter();
    // Each side receives only its own sub-map, so source and destination can be configured
    // independently; the prefix arguments are passed as null.
    decryptConverter.configure(ConfigUtils.getChildConfig("src", configuration), isKey, null, null);
    encryptConverter = getEncryptConverter();
    encryptConverter.configure(ConfigUtils.getChildConfig("dst", configuration), isKey, null, null);
  }

  protected abstract io.confluent.encryption.replicator.decrypt.SecuredConverter getDecryptConverter();

  protected abstract io.confluent.encryption.replicator.encrypt.SecuredConverter getEncryptConverter();

  public byte[] fromConnectData(String topic, Schema schema, Object value) {

    // A null value, such as a tombstone, passes through as null without reaching either converter.
    if (value == null) {
      return null;
    }
    // Already-decoded Connect data is rejected; the value must be the raw bytes.
    if (!(value instanceof byte[])) {
      throw new IllegalStateException("Value should be a byte[].");
    }

    // The intermediate SchemaAndValue carries the schema that the encrypt side needs to write the
    // value.
    SchemaAndValue decryptedValue = decryptConverter.toConnectData(topic, (byte[]) value);
    return encryptConverter.fromConnectData(topic, decryptedValue.schema(), decryptedValue.value());
  }

  @Override
  public byte[] fromConnectData(String topic, Headers headers, Schema schema, Object value) {

    if (value == null) {
      return null;
    }
    if (!(value instanceof byte[])) {
      throw new IllegalStateException("Value should be a byte[].");
    }

    // Header-aware variant; the same headers go to both converters.
    SchemaAndValue decryptedValue = decryptConverter.toConnectData(topic, headers, (byte[]) value);
    return encryptConverter.fromConnectData(topic, headers, decryptedValue.schema(), decryptedValue.value());
  }

  public SchemaAndValue toConnectData(String topic, byte[] bytes) {
    // Delegates with null headers, so this overload also throws.
    return toConnectData(topic, null, bytes);
  }

  @Override
  public SchemaAndValue toConnectData(String topic, Headers headers, byte[] bytes) {
    // Every call fails, so only the bytes-to-bytes fromConnectData path can be used.
    throw new IllegalStateException("Should only be use a value converter.");
  }
}
