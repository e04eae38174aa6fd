package io.confluent.encryption.connect;

import io.confluent.encryption.connect.json.JSONPojoConverter;

import org.apache.kafka.connect.storage.Converter;

/**
 * A JSON {@link Converter} which encrypts the data before storing it.
 */
public class SecuredJsonConverter extends SecuredConverter {

    @Override
    protected Converter getInnerConverter() {
        // Uses the stack set during configuration, so this must run after it.
        return new JSONPojoConverter(getStack());
    }
}
