/* Stand-in for the maker's AbstractKafkaSchemaSerDeConfig, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers;

import io.confluent.kafka.serializers.subject.TopicNameStrategy;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * The settings every registry-backed serde reads. Other keys, auth and SSL ones included, pass
 * through as originals.
 */
public class AbstractKafkaSchemaSerDeConfig extends AbstractConfig {

  public AbstractKafkaSchemaSerDeConfig(ConfigDef config, Map<?, ?> props) {
    super(config, props, false);
  }

  /** A fresh definition of the common keys, for subclasses to extend. */
  public static ConfigDef baseConfigDef() {
    return new ConfigDef()
        .define("schema.registry.url", Type.LIST, Importance.HIGH,
            "Comma-separated Schema Registry URLs, tried in order.")
        .define("max.schemas.per.subject", Type.INT, 1000, Importance.LOW,
            "Cache capacity of the client.")
        .define("auto.register.schemas", Type.BOOLEAN, true, Importance.MEDIUM,
            "Register the schema of a serialized record; else look its id up.")
        .define("key.subject.name.strategy", Type.CLASS, TopicNameStrategy.class,
            Importance.MEDIUM, "SubjectNameStrategy of keys.")
        .define("value.subject.name.strategy", Type.CLASS, TopicNameStrategy.class,
            Importance.MEDIUM, "SubjectNameStrategy of values.")
        .define("schema.reflection", Type.BOOLEAN, false, Importance.LOW,
            "Read and write Avro through reflection.");
  }

  public List<String> getSchemaRegistryUrls() {
    return getList("schema.registry.url");
  }

  public int getMaxSchemasPerSubject() {
    return getInt("max.schemas.per.subject");
  }

  public boolean autoRegisterSchema() {
    return getBoolean("auto.register.schemas");
  }

  public boolean useSchemaReflection() {
    return getBoolean("schema.reflection");
  }
}
