/*
 * Decodes JSON Schema encoded bytes into a Connect SchemaAndValue and decrypts its fields.
 * configure sets up JsonSchemaData, the inner Deserializer and then a Decoder built from the
 * deserializer's registry client and subject strategy. processDecoding deserializes to a Connect
 * schema and value, converts that schema back to a JSON Schema and stores it in the execution
 * context under "schema", where Decoder.getSchema reads it during decryption. The result keeps the
 * Connect schema and carries the decrypted value.
 */
package io.confluent.encryption.connect.json;

import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.connect.json.JsonSchemaData;
import io.confluent.connect.json.JsonSchemaDataConfig;
import io.confluent.encryption.common.encoding.AbstractDecoder;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.encoding.fields.json.Schema.JSONFieldDecryptionDecoder;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.json.JsonSchema;
import io.confluent.kafka.serializers.json.JsonSchemaAndValue;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaDeserializer;
import io.confluent.kafka.serializers.json.KafkaJsonSchemaDeserializerConfig;
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy;

import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.Struct;

public class JSONDecoder extends AbstractDecoder<byte[], SchemaAndValue> {

  /**
   * Context key shared with Decoder.getSchema to pass the JSON Schema from processDecoding to the
   * field decoder.
   */
  private static final String SCHEMA_KEY = "schema";
  /**
   * Created in the constructor, around a caller's registry client when one is given, but usable
   * only after configure.
   */
  private final Deserializer deserializer;
  private JsonSchemaData jsonSchemaData;
  private JSONDecoder.Decoder decoder;
  private final boolean isKeyDecoder;

  public static class Deserializer extends KafkaJsonSchemaDeserializer<Object> {

    /**
     * Separate from the outer JsonSchemaData; set by configure and used to map the deserialized
     * JSON Schema to a Connect schema.
     */
    private JsonSchemaData jsonSchemaData;

    public Deserializer() {
      super();
    }

    public Deserializer(SchemaRegistryClient client) {
      super(client);
    }

    /**
     * Deserializes with schema and version, then converts both the JSON Schema and the JSON value
     * into their Connect forms.
     */
    public SchemaAndValue deserializeWithSchemaAndValue(
        String topic, boolean isKey, byte[] payload
    ) {
      JsonSchemaAndValue deserialized = super.deserializeWithSchemaAndVersion(topic, isKey,
          payload
      );
      // A null result or a null value short-circuits to SchemaAndValue.NULL without any schema
      // conversion.
      if (deserialized == null || deserialized.getValue() == null) {
        return SchemaAndValue.NULL;
      } else {
        JsonSchema jsonSchema = deserialized.getSchema();
        Schema schema = jsonSchemaData.toConnectSchema(jsonSchema);
        // The value is cast to JsonNode, so this path relies on the deserializer handing back a
        // JSON tree.
        return new SchemaAndValue(
            schema,
            JsonSchemaData.toConnectData(schema, (JsonNode) deserialized.getValue())
        );
      }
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

    public void configure(Map<String, ?> props, boolean isKey) {
      this.jsonSchemaData = new JsonSchemaData(new JsonSchemaDataConfig(props));
      // JsonSchemaData is built from the same props before the base class is configured, so schema
      // conversion is ready for deserializeWithSchemaAndValue; the base gets a null target class.
      super.configure(new KafkaJsonSchemaDeserializerConfig(props), (Class) null);
    }
  }

  /**
   * Field decryption decoder that can wrap Connect Structs and take its schema from the execution
   * context.
   */
  public static class Decoder extends JSONFieldDecryptionDecoder<Object> {

    public Decoder(
        SchemaRegistryClient schemaRegistryClient, SubjectNameStrategy schemaSubjectNameStrategy
    ) {
      super(schemaRegistryClient, schemaSubjectNameStrategy);
    }

    /**
     * Structs get a StructWrapper; every other object falls back to the parent's wrapping.
     */
    protected ObjectWrapper<Object> getObjectWrapper(Object object) {
      return object instanceof Struct ? new StructWrapper((Struct) object)
          : super.getObjectWrapper(object);
    }

    /**
     * Prefers the JSON Schema processDecoding stored under SCHEMA_KEY and falls back to the
     * parent's schema lookup when the context has none.
     */
    protected ParsedSchema getSchema(Object object, EncodingExecutionContext executionContext) {
      ParsedSchema schema = (ParsedSchema) executionContext
          .getUserData(SCHEMA_KEY);
      return schema != null ? schema : super.getSchema(object, executionContext);
    }
  }

  /**
   * A null client leaves the deserializer to obtain one from the config map when configured;
   * otherwise it is bound to the given client.
   */
  public JSONDecoder(SchemaRegistryClient registryClient, boolean isKeyDecoder) {
    this.isKeyDecoder = isKeyDecoder;
    if (registryClient == null) {
      this.deserializer = new JSONDecoder.Deserializer();
    } else {
      this.deserializer = new JSONDecoder.Deserializer(registryClient);
    }
  }

  public void configure(Map<String, ?> map) {
    // Must run before decoding: JsonSchemaData and the Decoder exist only after this, and the
    // Decoder needs the deserializer configured first to read its registry client and subject
    // strategy.
    this.jsonSchemaData = new JsonSchemaData(new JsonSchemaDataConfig(map));
    this.deserializer.configure(map, this.isKeyDecoder);
    this.decoder = new JSONDecoder.Decoder(
        this.deserializer.getSchemaRegistryClient(),
        this.deserializer.getSubjectNameStrategy(this.isKeyDecoder)
    );
    this.decoder.configure(map);
  }

  @Override
  protected SchemaAndValue processDecoding(
      byte[] dataToDecode, EncodingExecutionContext executionContext
  ) {
    // The JSON Schema stored in the context is regenerated from the Connect schema rather than
    // taken straight from the registry lookup.
    SchemaAndValue schemaAndValue = deserializer.deserializeWithSchemaAndValue(
        executionContext.getTopic(), isKeyDecoder, dataToDecode
    );
    // Connect Schema to JSON Schema
    JsonSchema jsonSchema = jsonSchemaData.fromConnectSchema(schemaAndValue.schema());
    // Keep a reference to the schema for use in decoding objects
    executionContext.putUserData(SCHEMA_KEY, jsonSchema);
    // We apply the decoder to the generated value
    Object decodedValue = decoder.decode(schemaAndValue.value(), executionContext);

    // We keep the original Connect Schema, but use the decoded values
    return new SchemaAndValue(schemaAndValue.schema(), decodedValue);
  }
}
