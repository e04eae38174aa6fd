/*
 * Serializes Connect values with StringConverter and, when the serde config asks for Base64, adds
 * a Base64 stage after the payload encoder and before the payload decoder. configure reads that
 * flag before delegating, and the overridden getEncoder and getDecoder pick their stages from it.
 */
package io.confluent.encryption.connect;

import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.CompositeDecoder;
import io.confluent.encryption.common.encoding.CompositeEncoder;
import io.confluent.encryption.common.encoding.base64.Base64Decoder;
import io.confluent.encryption.common.encoding.base64.Base64Encoder;
import io.confluent.encryption.common.encoding.payload.PayloadDecoder;
import io.confluent.encryption.common.encoding.payload.PayloadEncoder;
import io.confluent.encryption.serializers.common.SecureStringSerdeConfig;

import java.util.Map;

import org.apache.kafka.connect.storage.Converter;
import org.apache.kafka.connect.storage.StringConverter;

/**
 * A {@link org.apache.kafka.connect.storage.Converter} that uses a
 * {@link org.apache.kafka.connect.storage.StringConverter} as its inner converter and then applies
 * the payload encoder, optionally followed by Base64 encoding.
 */
public class SecuredStringConverter extends SecuredConverter {

    /**
     * Starts true and is overwritten from the config in configure.
     */
    private boolean encodeBase64 = true;

    @Override
    protected Converter getInnerConverter() {
        return new StringConverter();
    }

    @Override
    public void configure(
        final Map<String, ?> configs,
        final boolean isKey,
        String cipherConfigurationPrefix,
        String encryptionConfigurationPrefix) {

        // Read with the cipher prefix, and before super.configure, because the encoder and decoder
        // built during configuration depend on this flag.
        SecureStringSerdeConfig cfg = new SecureStringSerdeConfig(configs, cipherConfigurationPrefix);
        this.encodeBase64 = cfg.isBase64Encoding();

        super.configure(configs, isKey, cipherConfigurationPrefix, encryptionConfigurationPrefix);
    }

    @Override
    protected AbstractEncoder<byte[], byte[]> getEncoder(boolean isKey) {
        if (! encodeBase64) {
            return new PayloadEncoder(
                getConfigurationPrefix()
            );
        } else {
            // The payload encoder runs first, then Base64 encodes its output.
            return new CompositeEncoder<>(
                new PayloadEncoder(
                    getConfigurationPrefix()
                ),
                new Base64Encoder(
                    getConfigurationPrefix()
                )
            );
        }
    }

    @Override
    protected AbstractDecoder<byte[], byte[]> getDecoder(boolean isKey) {
        if (! encodeBase64) {
            return new PayloadDecoder(
                getConfigurationPrefix()
            );
        } else {
            // Stages are listed in the reverse of the encoder's, so Base64 is undone before
            // payload decoding; data written with one setting of the flag is not decoded correctly
            // by a reader using the other.
            return new CompositeDecoder<>(
                new Base64Decoder(
                    getConfigurationPrefix()
                ),
                new PayloadDecoder(
                    getConfigurationPrefix()
                )
            );
        }
    }
}
