package io.confluent.encryption.connect;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.runtime.isolation.Plugins;
import org.apache.kafka.connect.storage.Converter;

/**
 * Creates value converters as a Connect worker does: the class named by {@code value.converter},
 * configured with the settings under {@code value.converter.} (prefix stripped).
 */
public final class ConnectWorker {

    /**
     * Built once and shared. The synchronized method keeps concurrent callers from building two.
     */
    private static Plugins plugins;

    private ConnectWorker() {
    }

    public static synchronized Converter valueConverter(Map<String, String> settings) {
        if (plugins == null) {
            // ServiceLoader discovery finds converters on the classpath without a plugin path.
            plugins = new Plugins(Map.of("plugin.discovery", "service_load"));
        }
        // Only value.converter needs a definition. The rest pass as originals, from which the
        // worker takes the value.converter. entries for the converter.
        ConfigDef def = new ConfigDef().define("value.converter", ConfigDef.Type.CLASS, ConfigDef.Importance.HIGH, "");
        return plugins.newConverter(new AbstractConfig(def, settings), "value.converter",
            Plugins.ClassLoaderUsage.CURRENT_CLASSLOADER);
    }
}
