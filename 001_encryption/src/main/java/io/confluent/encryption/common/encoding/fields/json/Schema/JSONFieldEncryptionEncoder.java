/*
 * Encrypts fields of JSON-schema records, mirroring the JSON decoder: it gives the shared encoding
 * base a record wrapper and a schema. Map records are wrapped for key access, and other objects
 * for reflective field access. The configuration prefix, registry client and subject strategy pass
 * straight to the base encoder. The schema comes from the constructor when supplied, otherwise
 * from the record on every call.
 */
package io.confluent.encryption.common.encoding.fields.json.Schema;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.AbstractFieldEncryptionEncoder;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.json.JsonSchemaUtils;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONFieldEncryptionEncoder<T>
    extends AbstractFieldEncryptionEncoder<T> {

  private static final Logger log = LoggerFactory.getLogger(JSONFieldEncryptionEncoder.class);

  private final ParsedSchema parsedSchema;

  /**
   * Without a fixed schema, getSchema derives one from each record.
   */
  public JSONFieldEncryptionEncoder(
      String configurationPrefix,
      SchemaRegistryClient schemaRegistryClient,
      SubjectNameStrategy schemaSubjectNameStrategy
  ) {
    super(
        configurationPrefix,
        JSONSecuredSchema::new,
        schemaRegistryClient,
        schemaSubjectNameStrategy
    );
    this.parsedSchema = null;
  }

  /**
   * Supplying parsedSchema pins the schema for all records; passing null gives the same behavior
   * as the other constructor.
   */
  public JSONFieldEncryptionEncoder(
      ParsedSchema parsedSchema,
      String configurationPrefix,
      SchemaRegistryClient schemaRegistryClient,
      SubjectNameStrategy schemaSubjectNameStrategy
  ) {
    super(
        configurationPrefix,
        JSONSecuredSchema::new,
        schemaRegistryClient,
        schemaSubjectNameStrategy
    );
    this.parsedSchema = parsedSchema;
  }

  @Override
  protected ObjectWrapper<T> getObjectWrapper(T record) {
    // The instanceof check runs per record, so one encoder can handle both Map and POJO records.
    return record instanceof Map
        ? new JSONMapWrapper<>(record)
        : new JSONPOJOWrapper<>(record);
  }

  @Override
  protected ParsedSchema getSchema(T record, EncodingExecutionContext executionContext) {
    try {
      // An IOException from schema derivation is logged with the record class and wrapped in
      // RuntimeException, so callers see an unchecked failure.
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
