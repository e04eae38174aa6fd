/*
 * Returns copies of a serde configuration with one Avro reader flag set to true, leaving the
 * caller's map untouched; a null configuration yields a map holding only that flag.
 */
package io.confluent.encryption.serializers.utils;

import java.util.HashMap;
import java.util.Map;

public class AvroUtils {

    public static Map<String, Object> withSpecificAvroEnabled(Map<String, ?> config) {
        return withEnabled(config, "specific.avro.reader");
    }

    public static Map<String, Object> withReflectionAvroEnabled(Map<String, ?> config) {
        return withEnabled(config, "schema.reflection");
    }

    private static Map<String, Object> withEnabled(Map<String, ?> config, String key) {
        Map<String, Object> copy = config == null ? new HashMap<>() : new HashMap<>(config);
        copy.put(key, true);
        return copy;
    }
}
