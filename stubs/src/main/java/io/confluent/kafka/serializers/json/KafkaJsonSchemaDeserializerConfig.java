/* Stand-in for the maker's KafkaJsonSchemaDeserializerConfig, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers.json;

import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDeConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

public class KafkaJsonSchemaDeserializerConfig extends AbstractKafkaSchemaSerDeConfig {

  public KafkaJsonSchemaDeserializerConfig(Map<?, ?> props) {
    super(baseConfigDef()
        .define("json.key.type", Type.CLASS, Object.class, Importance.MEDIUM,
            "Class keys are read into.")
        .define("json.value.type", Type.CLASS, Object.class, Importance.MEDIUM,
            "Class values are read into.")
        .define("json.fail.unknown.properties", Type.BOOLEAN, true, Importance.LOW,
            "Fail on JSON properties the class lacks."), props);
  }
}
