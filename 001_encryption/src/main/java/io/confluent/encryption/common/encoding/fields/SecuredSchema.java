/*
 * Describes a record schema in a format-neutral shape that field encryption walks: a type tag,
 * named fields each carrying its own sub-schema and properties, a value type, and a list of
 * alternative types. Supplier turns a registry ParsedSchema into this shape, and Type decides
 * which kinds of fields can be handled at all.
 */
package io.confluent.encryption.common.encoding.fields;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public interface SecuredSchema {

    enum Type {
        OBJECT,
        ENUM,
        ARRAY,
        MAP,
        UNION,
        FIXED,
        STRING,
        BYTES,
        INT,
        LONG,
        FLOAT,
        DOUBLE,
        BOOLEAN,
        NULL,
        ;

        /**
         * Ten of the fourteen kinds pass, while ENUM, UNION, FIXED and NULL are rejected.
         */
        public boolean isSupported() {
            return (this == OBJECT ||
                    this == STRING ||
                    this == BOOLEAN ||
                    this == INT    ||
                    this == LONG   ||
                    this == FLOAT  ||
                    this == DOUBLE ||
                    this == BYTES  ||
                    this == ARRAY  ||
                    this == MAP);
        }

        /**
         * Only ARRAY and MAP count as collections, and isSupported accepts both of them.
         */
        public boolean isCollection() {
            return (this == ARRAY   ||
                    this == MAP);
        }
    }

    interface Field {
        String getName();

        SecuredSchema getSchema();

        Map<String, Object> getProperties();
    }

    interface Supplier {
        SecuredSchema get(ParsedSchema schema);
    }

    /**
     * Checks the runtime value rather than the schema: String, byte[] and ByteBuffer pass, while
     * null and boxed numbers such as Integer return false even though INT is a supported schema
     * type.
     */
    static boolean isPrimitiveSupported(Object val) {
        if (val instanceof String ||
                val instanceof byte[] ||
                val instanceof ByteBuffer) {
            // We only support primitive byte[], java.lang.String and ByteBuffer
            return true;
        }
        return false;
    }

    String getFullName();

    SecuredSchema getValueType();

    List<SecuredSchema> getTypes();

    Type getType();

    List<Field> getFields();

    Field getField(String fieldName);

    Map<String, Object> getProperties();

    /**
     * Delegates to the type tag, so getType must return a non-null Type for this call to succeed.
     */
    default boolean isSupported() {
        return getType().isSupported();
    }

}
