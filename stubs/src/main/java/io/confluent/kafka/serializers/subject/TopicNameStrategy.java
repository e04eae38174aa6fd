/* Stand-in for the maker's TopicNameStrategy, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers.subject;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

/**
 * The subject {@code <topic>-key} or {@code <topic>-value}, whatever the schema.
 */
public class TopicNameStrategy implements SubjectNameStrategy {

  @Override
  public void configure(Map<String, ?> configs) {
  }

  @Override
  public String subjectName(String topic, boolean isKey, ParsedSchema schema) {
    return topic + (isKey ? "-key" : "-value");
  }
}
