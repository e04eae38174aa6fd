package io.confluent.encryption.connect;

import io.confluent.encryption.connect.avro.AvroConverter;

import org.apache.kafka.connect.storage.Converter;

/**
 * An Avro {@link Converter} which encrypts the data before storing it, based upon the fields
 * in the schema.
 */
public class SecuredAvroConverter extends SecuredConverter {

    @Override
    protected Converter getInnerConverter() {
        // The stack is set before this is called during configuration, so getStack() is non-null
        // here.
        return new AvroConverter(getStack());
    }
}
