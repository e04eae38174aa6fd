/*
 * Reads configuration maps in two ways: it builds a component from a class name under a prefix and
 * configures it with the prefixed keys, and it reads a string with a fallback key.
 */
package io.confluent.encryption.serializers.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.config.ConfigException;

public class ConfigUtils {

    /**
     * Reads prefix + ".class", loads the class and checks it against targetClass, then creates it
     * with its no-argument constructor and, if it is Configurable, configures it with the child
     * config; each failure becomes a ConfigException naming that key.
     */
    public static <T> T instantiate(Class<T> targetClass, String prefix, Map<String, ?> config) {
        String componentClassName = (String) config.get(prefix + ".class");
        if (componentClassName == null) {
            throw new ConfigException("Mandatory parameter '" + prefix + ".class' missing");
        }

        Class<?> componentClass;
        try {
            componentClass = Class.forName(componentClassName);
        } catch (ClassNotFoundException e) {
            throw new ConfigException(prefix + ".class", componentClassName, "Could not find component class");
        }
        if (!targetClass.isAssignableFrom(componentClass)) {
            throw new ConfigException(prefix + ".class", componentClassName, "The component is not " + targetClass.getName());
        }
        T component;
        try {
            component = (T) componentClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ConfigException(prefix + ".class", componentClassName, "Could not instantiate component class");
        }
        if (component instanceof Configurable) {
            ((Configurable) component).configure(getChildConfig(prefix, config));
        }

        return component;
    }

    /**
     * Builds a flat map in which keys under prefix + "." lose that prefix and, being copied
     * second, override unprefixed keys of the same name; e.g. prefix kms with {kms.url=a, url=b,
     * kms.class=X} gives {url=a, class=X}.
     */
    public static Map<String, ?> getChildConfig(String prefix, Map<String, ?> config) {
        Map<String, Object> childConfig = new HashMap<>();
        for (Map.Entry<String, ?> e : config.entrySet()) {
            if (e.getKey().startsWith(prefix + ".")) {
                continue;
            }
            childConfig.put(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, ?> e : config.entrySet()) {
            if (!e.getKey().startsWith(prefix + ".")) {
                continue;
            }
            childConfig.put(e.getKey().substring(prefix.length() + 1), e.getValue());
        }

        return childConfig;
    }

    public static String getValue(
            Map<String, Object> properties,
            String key,
            String alternativeKey
    ) {
        // Falls back to alternativeKey when the first value is null or empty; both values must be
        // Strings or the cast throws ClassCastException.
        String value = (String) properties.get(key);
        if (StringUtils.isEmpty(value)) {
            value = (String) properties.get(alternativeKey);
        }
        return value;
    }
}
