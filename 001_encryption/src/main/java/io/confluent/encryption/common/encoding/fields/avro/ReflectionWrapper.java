/*
 * Gives the field-encryption code name-based access to plain Java objects that are not Avro
 * records, reading and writing their fields through reflection. Field handles are looked up on the
 * object's runtime class, made accessible and cached per name, so each name is resolved at most
 * once per wrapper.
 */
package io.confluent.encryption.common.encoding.fields.avro;

import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectionWrapper<T> implements ObjectWrapper<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReflectionWrapper.class);

    private final T record;
    private final Class<?> recordClass;
    /**
     * Resolved fields for this wrapper only; the map starts empty and is not shared between
     * wrappers of the same class.
     */
    private final Map<String, Field> fields = new HashMap<>();

    public ReflectionWrapper(T record) {
        Objects.requireNonNull(record, "Record cannot be null.");
        this.record = record;
        this.recordClass = record.getClass();
    }

    @Override
    public T getRecord() {
        return record;
    }

    @Override
    public Object get(Object fieldId) {
        // An unknown name fails inside getField before any access is attempted.
        Field field = getField(fieldId.toString());

        try {
            return field.get(record);
        } catch (IllegalAccessException e) {
            LOGGER.error("Error getting value for field '{}'", fieldId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void put(Object fieldId, Object value) {
        Field field = getField(fieldId.toString());

        try {
            field.set(record, value);
        } catch (IllegalAccessException e) {
            LOGGER.error("Error getting value for field '{}'", fieldId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public ObjectWrapper<T> copy(ParsedSchema schema) {
        // does not copy; wraps the same record
        return new ReflectionWrapper<>(record);
    }

    private Field getField(String fieldName) {
        // getDeclaredField sees only fields declared on the record's own class, not inherited
        // ones. When the lookup throws, computeIfAbsent stores nothing, so a later call for the
        // same name tries again.
        return fields.computeIfAbsent(fieldName, f -> {
            try {
                Field declaredField = recordClass.getDeclaredField(fieldName);
                // Needed so that private fields can be read and written; without it, get and set
                // throw IllegalAccessException.
                declaredField.setAccessible(true);

                return declaredField;
            } catch (NoSuchFieldException e) {
                LOGGER.error("Error getting value for field '{}'", fieldName, e);
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public String getTypeName() {
        // Uses the runtime class, so a nested class Inner inside Outer is reported as the
        // package-qualified name ending in Outer$Inner.
        return this.record.getClass().getTypeName();
    }

}
