/*
 * Builds a decoding pipeline for byte payloads from configuration. configure reads a
 * PayloadDecoderConfig and adds a decrypt stage, a decompress stage and a verify stage to a
 * ListDecoder, each only when its setting is present, and then configures all of them with the
 * same map. The stages are added in the reverse of PayloadEncoder's sign, compress, encrypt order.
 * processDecoding hands the bytes to that list, except when passthrough is on and the headers lack
 * encryption headers. configure must run before decoding, because the stages and the passthrough
 * flag are set only there.
 */
package io.confluent.encryption.common.encoding.payload;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.ListDecoder;
import io.confluent.encryption.common.encoding.compression.DecompressDecoder;
import io.confluent.encryption.common.encoding.crypto.DecryptDecoder;
import io.confluent.encryption.common.encoding.signing.VerifyDecoder;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PayloadDecoder extends AbstractDecoder<byte[], byte[]> {

  private boolean passthroughsEnabled;
  private final ListDecoder<byte[]> decoders = new ListDecoder<>();

  public PayloadDecoder(String configurationPrefix) {
    super(configurationPrefix);
  }

  public PayloadDecoder() {
    this(null);
  }

  @Override
  public void configure(Map<String, ?> map) {
    PayloadDecoderConfig config = new PayloadDecoderConfig(map, getConfigurationPrefix());

    String decryptionKey = config.getDecryptionKey();
    if (StringUtils.isNotEmpty(decryptionKey)) {
      // Decryption is added only when a key name is configured, and it receives the
      // schema-validation flag before the prefix.
      decoders.addDecoder(new DecryptDecoder(config.getSchemaValidationEnabled(), getConfigurationPrefix()));
    }

    String decompressionType = config.getDecompressionType();
    // Either the boolean switch or a non-empty codec name turns on decompression, so setting
    // decompression.type alone is enough.
    if (config.isDecompressionEnabled() || StringUtils.isNotEmpty(decompressionType)) {
      decoders.addDecoder(new DecompressDecoder(getConfigurationPrefix()));
    }

    String verifyKey = config.getVerifyKey();
    if (StringUtils.isNotEmpty(verifyKey)) {
      decoders.addDecoder(new VerifyDecoder(getConfigurationPrefix()));
    }

    passthroughsEnabled = config.isPassthroughEnabled();

    // The full map goes to every stage, and VerifyDecoder, for one, resolves its prefixed keys
    // itself.
    decoders.configure(map);
  }

  @Override
  protected byte[] processDecoding(byte[] dataToDecode, EncodingExecutionContext executionContext) {
    // With passthrough enabled, payloads without encryption headers are returned untouched.
    if (!passthroughsEnabled
        || HeadersUtils.hasEncryptionHeaders(executionContext.getHeaders(), executionContext.isForKey())) {
      return decoders.decode(dataToDecode, executionContext);
    }

    return dataToDecode;
  }
}
