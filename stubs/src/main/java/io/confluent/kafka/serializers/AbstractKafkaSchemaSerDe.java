/* Stand-in for the maker's AbstractKafkaSchemaSerDe, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;

/**
 * What the registry-backed serdes share: the client, the subject name strategies and the wire
 * format {@code 0x00}, the schema id as 4 bytes big-endian, the payload.
 */
public abstract class AbstractKafkaSchemaSerDe {

  protected SchemaRegistryClient schemaRegistry;
  protected Object keySubjectNameStrategy;
  protected Object valueSubjectNameStrategy;
  protected boolean isKey;
  private boolean autoRegisterSchema = true;

  /** Builds the client unless one was given, and the two subject name strategies. */
  protected void configureClientProperties(AbstractKafkaSchemaSerDeConfig config,
      SchemaProvider provider) {
    if (schemaRegistry == null) {
      schemaRegistry = new CachedSchemaRegistryClient(config.getSchemaRegistryUrls(),
          config.getMaxSchemasPerSubject(), List.of(provider), config.originals());
    }
    keySubjectNameStrategy =
        config.getConfiguredInstance("key.subject.name.strategy", SubjectNameStrategy.class);
    valueSubjectNameStrategy =
        config.getConfiguredInstance("value.subject.name.strategy", SubjectNameStrategy.class);
  }

  protected String getSubjectName(String topic, boolean isKey, Object value, ParsedSchema schema) {
    Object strategy = isKey ? keySubjectNameStrategy : valueSubjectNameStrategy;
    return ((SubjectNameStrategy) strategy).subjectName(topic, isKey, schema);
  }

  // The configuration every serde does: client, strategies, side and registration.
  protected AbstractKafkaSchemaSerDeConfig configureSerDe(Map<String, ?> configs,
      SchemaProvider provider, boolean isKey) {
    AbstractKafkaSchemaSerDeConfig config =
        new AbstractKafkaSchemaSerDeConfig(AbstractKafkaSchemaSerDeConfig.baseConfigDef(), configs);
    configureSerDe(config, provider, isKey);
    return config;
  }

  protected void configureSerDe(AbstractKafkaSchemaSerDeConfig config, SchemaProvider provider,
      boolean isKey) {
    configureClientProperties(config, provider);
    this.isKey = isKey;
    this.autoRegisterSchema = config.autoRegisterSchema();
  }

  /** Header and payload of a record whose schema is registered (or looked up) under subject. */
  protected byte[] serializeWithHeader(String subject, ParsedSchema schema, Payload payload) {
    try {
      int id = autoRegisterSchema
          ? schemaRegistry.register(subject, schema) : schemaRegistry.getId(subject, schema);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(0);
      out.write(ByteBuffer.allocate(4).putInt(id).array());
      payload.writeTo(out);
      return out.toByteArray();
    } catch (IOException | RestClientException | RuntimeException e) {
      throw new SerializationException(
          "Error serializing " + schema.schemaType() + " message of subject " + subject, e);
    }
  }

  /** Reads the header of {@code buffer}, leaving it at the payload; returns the writer schema. */
  protected ParsedSchema readSchema(ByteBuffer buffer) {
    if (buffer.remaining() < 5 || buffer.get() != 0) {
      throw new SerializationException("Unknown magic byte!");
    }
    int id = buffer.getInt();
    try {
      return schemaRegistry.getSchemaById(id);
    } catch (IOException | RestClientException e) {
      throw new SerializationException("Error retrieving schema " + id, e);
    }
  }

  protected interface Payload {

    void writeTo(OutputStream out) throws IOException;
  }
}
