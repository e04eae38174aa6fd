/*
 * Secured String deserializer that can strip a base64 layer. doConfiguration runs the base setup
 * and then reads the base64 flag from the configs under the cipher prefix. getDecoder builds its
 * decoder from that flag, combining Base64Decoder with the base decoder.
 */
package io.confluent.encryption.serializers.common;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.CompositeDecoder;
import io.confluent.encryption.common.encoding.base64.Base64Decoder;
import io.confluent.encryption.serializers.SecuredGenericDeserializer;

import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;

public class SecuredStringDeserializer
    extends SecuredGenericDeserializer<String> {

  /**
   * Starts as true, so base64 decoding is on until setEncodeBase64 or doConfiguration changes it.
   */
  private boolean encodeBase64 = true;

  public void setEncodeBase64(boolean encodeBase64) {
    this.encodeBase64 = encodeBase64;
  }

  @Override
  protected void doConfiguration(Map<String, ?> configs,
                               boolean isKey,
                               String cipherConfigurationPrefix,
                               String encryptionConfigurationPrefix) {
    super.doConfiguration(configs,isKey,cipherConfigurationPrefix,encryptionConfigurationPrefix);
    SecureStringSerdeConfig cfg = new SecureStringSerdeConfig(configs,cipherConfigurationPrefix);
    // Replaces any value set earlier through setEncodeBase64. With no base64 key under the prefix,
    // the default true applies.
    this.encodeBase64 = cfg.isBase64Encoding();
  }

  @Override
  protected Deserializer<String> getInnerDeserializer(String configurationPrefix) {
    return new StringDeserializer();
  }

  @Override
  protected AbstractDecoder<byte[], byte[]> getDecoder(String configurationPrefix,
      boolean isKeyDecoder) {
    // The flag is read when getDecoder is called. When it is false, the base decoder is returned
    // alone.
    if (!encodeBase64) {
      return super.getDecoder(configurationPrefix, isKeyDecoder);
    }

    // Base64Decoder comes first and the base decoder second, the reverse of the order in
    // SecuredStringSerializer's CompositeEncoder.
    return new CompositeDecoder<>(new Base64Decoder(configurationPrefix),
                                  super.getDecoder(configurationPrefix, isKeyDecoder));
  }
}
