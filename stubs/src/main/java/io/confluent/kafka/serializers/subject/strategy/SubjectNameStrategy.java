/* Stand-in for the maker's SubjectNameStrategy, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers.subject.strategy;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import org.apache.kafka.common.Configurable;

/**
 * Names the registry subject of a record's schema.
 */
public interface SubjectNameStrategy extends Configurable {

  String subjectName(String topic, boolean isKey, ParsedSchema schema);
}
