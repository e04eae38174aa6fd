/*
 * Encrypts fields of a Connect value and writes it as JSON Schema encoded bytes. configure creates
 * JsonSchemaData, configures the Serializer and then builds an Encoder from the serializer's
 * registry client and subject strategy plus the configuration prefix. Callers must use encode with
 * a Connect schema: it turns the schema into a JSON Schema, stores it in the execution context for
 * Encoder.getSchema, encrypts the value, converts the result to a JsonNode and serializes it under
 * that JSON Schema. The schema-less processEncoding path always throws.
 */
package io.confluent.encryption.connect.json;

import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.connect.json.JsonSchemaData;
import io.confluent.connect.json.JsonSchemaDataConfig;
import io.confluent.encryption.common.encoding.AbstractEncoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.encoding.fields.json.Schema.JSONFieldEncryptionEncoder;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.json.JsonSchema;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaSerializer;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;

public class JSONEncoder extends AbstractEncoder<Object, byte[]> {

  /**
   * Context key read by Encoder.getSchema; written by encode before field encryption starts.
   */
  private static final String SCHEMA_KEY = "schema";
  private final Serializer serializer;
  private final boolean isKeyEncoder;
  private JSONEncoder.Encoder encoder;
  private JsonSchemaData jsonSchemaData;

  /**
   * Re-exposes subject lookup, registry client and strategies of KafkaJsonSchemaSerializer, and
   * adds a serialize overload that takes the schema explicitly.
   */
  public static class Serializer extends KafkaJsonSchemaSerializer<Object> {

    public Serializer() {
      super();
    }

    public Serializer(SchemaRegistryClient client) {
      super(client);
    }

    @Override
    public String getSubjectName(String topic, boolean isKey, Object value, ParsedSchema schema) {
      return super.getSubjectName(topic, isKey, value, schema);
    }

    public SchemaRegistryClient getSchemaRegistryClient() {
      return this.schemaRegistry;
    }

    public SubjectNameStrategy getSubjectNameStrategy(boolean isKey) {
      return isKey ? (SubjectNameStrategy) keySubjectNameStrategy
          : (SubjectNameStrategy) valueSubjectNameStrategy;
    }

    /**
     * Null values give null bytes; otherwise the subject is resolved from topic, key flag, value
     * and schema, and the value is written with the given schema rather than one derived from the
     * value.
     */
    public byte[] serialize(String topic, boolean isKey, Object value, JsonSchema schema) {
      if (value == null) {
        return null;
      } else {
        String subject = this.getSubjectName(topic, isKey, value, schema);
        return this.serializeImpl(subject, value, schema);
      }
    }
  }

  /**
   * Field encryption encoder that can wrap Connect Structs and take its schema from the execution
   * context.
   */
  public static class Encoder extends JSONFieldEncryptionEncoder<Object> {

    public Encoder(
        String configurationPrefix, SchemaRegistryClient schemaRegistryClient, SubjectNameStrategy
        schemaSubjectNameStrategy
    ) {
      super(configurationPrefix, schemaRegistryClient, schemaSubjectNameStrategy);
    }

    protected ObjectWrapper<Object> getObjectWrapper(Object object) {
      return object instanceof Struct ? new StructWrapper((Struct) object)
        : super.getObjectWrapper(object);
    }

    /**
     * Uses the JSON Schema encode stored under SCHEMA_KEY, or the parent's lookup when the context
     * has none.
     */
    protected ParsedSchema getSchema(Object object, EncodingExecutionContext executionContext) {
      ParsedSchema schema = (ParsedSchema) executionContext
        .getUserData(SCHEMA_KEY);
      return schema != null ? schema : super.getSchema(object, executionContext);
    }
  }

  /**
   * A null client leaves the serializer to obtain one from the config map when configured;
   * otherwise it uses the given client.
   */
  public JSONEncoder(SchemaRegistryClient registryClient, boolean isKeyEncoder) {
    this.isKeyEncoder = isKeyEncoder;
    if (registryClient == null) {
      this.serializer = new JSONEncoder.Serializer();
    } else {
      this.serializer = new JSONEncoder.Serializer(registryClient);
    }
  }

  public byte[] encode(
      Object dataToEncode, Schema schema, EncodingExecutionContext executionContext
  ) {
    // Null data yields null bytes before the schema is checked, so a null schema is accepted only
    // on this path.
    if (dataToEncode == null) {
      return null;
    } else {

      // Any non-null value needs a schema; a null one throws NullPointerException here.
      Objects.requireNonNull(schema);

      // store the schema in the execution context so our Encoder can use it.
      JsonSchema jsonSchema = jsonSchemaData.fromConnectSchema(schema);
      executionContext.putUserData(SCHEMA_KEY, jsonSchema);
      // The Encoder finds the JSON Schema through the context entry set just above, so that put
      // must come first.
      Object encodedObject = encoder.encode(dataToEncode, executionContext);
      // The encrypted object is converted with the original Connect schema, and the JSON Schema
      // made from that same schema is used to serialize it.
      JsonNode encodedJsonValue = jsonSchemaData.fromConnectData(schema, encodedObject);
      return serializer.serialize(
          executionContext.getTopic(), isKeyEncoder, encodedJsonValue, jsonSchema);
    }
  }

  /**
   * Reached only through the schema-less entry point, which this class does not support.
   */
  protected byte[] processEncoding(
      Object dataToEncode, EncodingExecutionContext executionContext
  ) {
    throw new NotImplementedException("Encode should be called with a schema");
  }

  public void configure(Map<String, ?> map) {
    this.jsonSchemaData = new JsonSchemaData(new JsonSchemaDataConfig(map));
    this.serializer.configure(map, isKeyEncoder);
    // Built after the serializer is configured because it takes the serializer's registry client
    // and strategy; the prefix comes from the base encoder.
    this.encoder = new JSONEncoder.Encoder(
        getConfigurationPrefix(),
        serializer.getSchemaRegistryClient(),
        serializer.getSubjectNameStrategy(isKeyEncoder)
    );
    this.encoder.configure(map);
  }
}
