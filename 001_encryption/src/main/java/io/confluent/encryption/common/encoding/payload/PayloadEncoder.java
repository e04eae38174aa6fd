/*
 * Builds the producer-side payload encoding pipeline. configure reads a PayloadEncoderConfig and
 * adds a signing stage, a compression stage and an encryption stage to a ListEncoder, each only
 * when its setting is present, and then configures them all with the same map. processEncoding
 * hands every payload to that list. configure must run first; until then the list holds no stages.
 */
package io.confluent.encryption.common.encoding.payload;

import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.ListEncoder;
import io.confluent.encryption.common.encoding.compression.CompressEncoder;
import io.confluent.encryption.common.encoding.crypto.EncryptEncoder;
import io.confluent.encryption.common.encoding.signing.SigningEncoder;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PayloadEncoder extends AbstractEncoder<byte[], byte[]> {

  private final ListEncoder<byte[]> encoders = new ListEncoder<>();

  public PayloadEncoder(String configurationPrefix) {
    super(configurationPrefix);
  }

  public PayloadEncoder() {
    this(null);
  }

  @Override
  public void configure(Map<String, ?> map) {
    PayloadEncoderConfig config = new PayloadEncoderConfig(map, getConfigurationPrefix());

    String signingKey = config.getSigningKey();
    if (StringUtils.isNotEmpty(signingKey)) {
      encoders.addEncoder(new SigningEncoder(getConfigurationPrefix()));
    }

    String compressionType = config.getCompressionType();
    // A compression switch or a non-empty codec name each enables compression on its own.
    if (config.getCompressionEnabled() || StringUtils.isNotEmpty(compressionType)) {
      encoders.addEncoder(new CompressEncoder(getConfigurationPrefix()));
    }

    String encryptionKey = config.getEncryptionKey();
    if (StringUtils.isNotEmpty(encryptionKey)) {
      // Unlike DecryptDecoder, this constructor takes the prefix first and the schema-validation
      // flag second.
      encoders.addEncoder(new EncryptEncoder(getConfigurationPrefix(), config.getSchemaValidationEnabled()));
    }

    encoders.configure(map);
  }

  @Override
  protected byte[] processEncoding(byte[] dataToEncode, EncodingExecutionContext executionContext) {
    // There is no passthrough check on this side: every payload goes through the configured
    // stages.
    return encoders.encode(dataToEncode, executionContext);
  }
}
