/*
 * Secured String serializer that can add a base64 layer on top of the encryption output.
 * doConfiguration runs the base setup, then reads the base64 flag from the configs under the
 * cipher prefix through SecureStringSerdeConfig. getEncoder uses that flag to choose between the
 * base encoder alone and a CompositeEncoder that adds Base64Encoder.
 */
package io.confluent.encryption.serializers.common;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.CompositeEncoder;
import io.confluent.encryption.common.encoding.base64.Base64Encoder;
import io.confluent.encryption.serializers.SecuredGenericSerializer;

import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.serialization.StringSerializer;

/*
 * Converts string for given key into byte array according to configured encryption stack before
 * passing to value serializer
 */
public class SecuredStringSerializer
    extends SecuredGenericSerializer<String> {
  /**
   * Starts as true, so base64 encoding is on until setEncodeBase64 or doConfiguration changes it.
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
    // Overrides any earlier setEncodeBase64 call. With no base64 key under the prefix, the config
    // default of true is used.
    this.encodeBase64 = cfg.isBase64Encoding();
  }

  @Override
  protected Serializer<String> getInnerSerializer(String configurationPrefix) {
    return new StringSerializer();
  }

  @Override
  protected AbstractEncoder<byte[], byte[]> getEncoder(String configurationPrefix,
      boolean isKeyEncoder) {
    // The flag is read each time getEncoder is called. With base64 off, the encoder is exactly the
    // base one.
    if (!encodeBase64) {
      return super.getEncoder(configurationPrefix, isKeyEncoder);
    }

    // The base encoder is listed first and Base64Encoder last, the reverse of the deserializer's
    // CompositeDecoder.
    return new CompositeEncoder<>(super.getEncoder(configurationPrefix, isKeyEncoder),
                                  new Base64Encoder(configurationPrefix));
  }

}
