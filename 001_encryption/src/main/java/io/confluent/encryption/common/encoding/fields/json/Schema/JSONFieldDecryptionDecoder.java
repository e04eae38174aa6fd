/*
 * Decrypts fields of JSON-schema records by giving the shared decoding base the JSON-specific
 * parts it needs: a wrapper that reads and writes fields of a record, and the schema that guides
 * it. Records that are Maps are handled by key, and any other object is handled by reflection
 * through a POJO wrapper. The schema is either the one fixed at construction or, when none was
 * given, derived from the record itself on each call.
 */
package io.confluent.encryption.common.encoding.fields.json.Schema;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.AbstractFieldDecryptionDecoder;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.json.JsonSchemaUtils;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONFieldDecryptionDecoder<T>
    extends AbstractFieldDecryptionDecoder<T> {

  private static final Logger log = LoggerFactory.getLogger(JSONFieldDecryptionDecoder.class);

  private final ParsedSchema parsedSchema;

  /**
   * No registry client or subject strategy is passed, so the base gets only the
   * JSONSecuredSchema::new constructor reference, and the schema is always derived from each
   * record.
   */
  public JSONFieldDecryptionDecoder() {
    super(JSONSecuredSchema::new);
    parsedSchema = null;
  }

  public JSONFieldDecryptionDecoder(
      SchemaRegistryClient schemaRegistryClient,
      SubjectNameStrategy schemaSubjectNameStrategy
  ) {
    super(
        schemaRegistryClient,
        schemaSubjectNameStrategy,
        JSONSecuredSchema::new
    );
    this.parsedSchema = null;
  }

  /**
   * A non-null parsedSchema replaces per-record schema derivation for every record this decoder
   * handles.
   */
  public JSONFieldDecryptionDecoder(
      SchemaRegistryClient schemaRegistryClient,
      SubjectNameStrategy schemaSubjectNameStrategy,
      ParsedSchema parsedSchema
  ) {
    super(schemaRegistryClient, schemaSubjectNameStrategy, JSONSecuredSchema::new);
    this.parsedSchema = parsedSchema;
  }

  @Override
  protected ObjectWrapper<T> getObjectWrapper(T record) {
    // A Map record, such as a LinkedHashMap read from JSON, gets key access; every other type is
    // accessed through its fields by reflection.
    return record instanceof Map
        ? new JSONMapWrapper<>(record)
        : new JSONPOJOWrapper<>(record);
  }

  @Override
  protected ParsedSchema getSchema(T record, EncodingExecutionContext executionContext) {
    try {
      // JsonSchemaUtils.getSchema builds the schema from the record on each call; a failure there
      // is logged with the record's class and rethrown unchecked.
      return parsedSchema == null
          ? JsonSchemaUtils.getSchema(record)
          : parsedSchema;
    } catch (IOException e) {
      log.error(
          "Error while getting schema for record type '{}'",
          record.getClass().toString(),
          e
      );
      throw new RuntimeException(e);
    }
  }

}
