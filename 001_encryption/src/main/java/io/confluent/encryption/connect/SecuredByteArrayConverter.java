package io.confluent.encryption.connect;

import org.apache.kafka.connect.converters.ByteArrayConverter;
import org.apache.kafka.connect.storage.Converter;

/**
 * A {@link org.apache.kafka.connect.storage.Converter} that uses
 * {@link org.apache.kafka.connect.converters.ByteArrayConverter} as its inner converter, so the
 * byte array is passed through unchanged before being placed in the secured payload.
 */
public class SecuredByteArrayConverter extends SecuredConverter {

    @Override
    protected Converter getInnerConverter() {
        // A new instance is created on each configuration and configured with the same settings.
        return new ByteArrayConverter();
    }
}
