/* Stand-in for the maker's AvroData, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.connect.avro;

import io.confluent.kafka.serializers.NonRecordContainer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avro.JsonProperties;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;

/**
 * Converts Connect data to Avro and back, for the types the project's converters pass: boolean,
 * int8/16 (Avro int with {@code connect.type}), int32, int64, float32, float64, string, bytes,
 * arrays, string-keyed maps, structs (records named after the struct, unnamed ones
 * {@code ConnectDefault}, {@code ConnectDefault2}, ...) and optional schemas ({@code ["null", T]},
 * default null). Anything else, logical types and defaults included, is a DataException.
 */
public class AvroData {

  private static final String DEFAULT_NAME = "io.confluent.connect.avro.ConnectDefault";
  private static final String CONNECT_TYPE = "connect.type";
  private static final Map<Schema.Type, org.apache.avro.Schema.Type> PRIMITIVES = Map.of(
      Schema.Type.BOOLEAN, org.apache.avro.Schema.Type.BOOLEAN,
      Schema.Type.INT8, org.apache.avro.Schema.Type.INT,
      Schema.Type.INT16, org.apache.avro.Schema.Type.INT,
      Schema.Type.INT32, org.apache.avro.Schema.Type.INT,
      Schema.Type.INT64, org.apache.avro.Schema.Type.LONG,
      Schema.Type.FLOAT32, org.apache.avro.Schema.Type.FLOAT,
      Schema.Type.FLOAT64, org.apache.avro.Schema.Type.DOUBLE,
      Schema.Type.STRING, org.apache.avro.Schema.Type.STRING,
      Schema.Type.BYTES, org.apache.avro.Schema.Type.BYTES);

  /**
   * The config is ignored and nothing is cached. This is unlike the library's AvroData, whose
   * settings, such as connect.meta.data, change the schemas it writes.
   */
  public AvroData(AvroDataConfig config) {
  }

  /** A GenericRecord for a struct, else a NonRecordContainer; null for null. */
  public Object fromConnectData(Schema schema, Object value) {
    if (value == null) {
      return null;
    }
    org.apache.avro.Schema avroSchema = fromConnectSchema(schema, new int[1]);
    Object avroValue = fromConnect(schema, avroSchema, value);
    return avroValue instanceof GenericContainer
        ? avroValue : new NonRecordContainer(avroSchema, avroValue);
  }

  /** The Connect schema (carrying {@code version}) and value of an Avro value. */
  public SchemaAndValue toConnectData(
      org.apache.avro.Schema schema, Object value, Integer version) {
    Schema connectSchema = toConnectSchema(schema).version(version).build();
    return new SchemaAndValue(connectSchema, toConnect(connectSchema, value));
  }

  private org.apache.avro.Schema fromConnectSchema(Schema schema, int[] unnamed) {
    // Defaults and names on non-struct schemas throw here. The library's AvroData converts them,
    // turning Connect logical types such as Decimal or Timestamp into Avro logical types.
    if (schema.defaultValue() != null
        || schema.name() != null && schema.type() != Schema.Type.STRUCT) {
      throw new DataException("Unsupported Connect schema " + schema);
    }
    org.apache.avro.Schema avroSchema;
    switch (schema.type()) {
      case ARRAY:
        avroSchema = org.apache.avro.Schema.createArray(
            fromConnectSchema(schema.valueSchema(), unnamed));
        break;
      case MAP:
        // A non-string key throws here, whereas the library's AvroData writes the map as an Avro
        // array of key/value records.
        if (schema.keySchema().type() != Schema.Type.STRING) {
          throw new DataException("Unsupported map key schema " + schema.keySchema());
        }
        avroSchema = org.apache.avro.Schema.createMap(
            fromConnectSchema(schema.valueSchema(), unnamed));
        break;
      case STRUCT:
        String name = schema.name() != null
            ? schema.name() : DEFAULT_NAME + (unnamed[0]++ == 0 ? "" : unnamed[0]);
        List<org.apache.avro.Schema.Field> fields = new ArrayList<>();
        for (Field field : schema.fields()) {
          fields.add(new org.apache.avro.Schema.Field(field.name(),
              fromConnectSchema(field.schema(), unnamed), null,
              field.schema().isOptional() ? JsonProperties.NULL_VALUE : null));
        }
        avroSchema = org.apache.avro.Schema.createRecord(name, null, null, false, fields);
        break;
      default:
        avroSchema = org.apache.avro.Schema.create(PRIMITIVES.get(schema.type()));
        if (schema.type() == Schema.Type.INT8 || schema.type() == Schema.Type.INT16) {
          avroSchema.addProp(CONNECT_TYPE, schema.type().getName());
        }
    }
    return schema.isOptional() ? org.apache.avro.Schema.createUnion(
        org.apache.avro.Schema.create(org.apache.avro.Schema.Type.NULL), avroSchema) : avroSchema;
  }

  private Object fromConnect(Schema schema, org.apache.avro.Schema avroSchema, Object value) {
    if (value == null) {
      return null;
    }
    if (avroSchema.getType() == org.apache.avro.Schema.Type.UNION) {
      avroSchema = avroSchema.getTypes().get(1);
    }
    switch (schema.type()) {
      case INT8:
      case INT16:
        return ((Number) value).intValue();
      case BYTES:
        return value instanceof byte[] ? ByteBuffer.wrap((byte[]) value) : value;
      case ARRAY:
        List<Object> items = new ArrayList<>();
        for (Object item : (Collection<?>) value) {
          items.add(fromConnect(schema.valueSchema(), avroSchema.getElementType(), item));
        }
        return items;
      case MAP:
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
          map.put(entry.getKey().toString(),
              fromConnect(schema.valueSchema(), avroSchema.getValueType(), entry.getValue()));
        }
        return map;
      case STRUCT:
        GenericData.Record record = new GenericData.Record(avroSchema);
        for (Field field : schema.fields()) {
          record.put(field.name(), fromConnect(field.schema(),
              avroSchema.getField(field.name()).schema(), ((Struct) value).get(field)));
        }
        return record;
      default:
        return value;
    }
  }

  private SchemaBuilder toConnectSchema(org.apache.avro.Schema schema) {
    // Avro logical types throw here, whereas the library's AvroData reads them as Connect Decimal,
    // Date, Time and Timestamp.
    if (schema.getLogicalType() != null) {
      throw new DataException("Unsupported Avro logical type " + schema);
    }
    switch (schema.getType()) {
      case BOOLEAN:
        return SchemaBuilder.bool();
      case INT:
        String connectType = schema.getProp(CONNECT_TYPE);
        return connectType == null ? SchemaBuilder.int32()
            : SchemaBuilder.type(Schema.Type.valueOf(connectType.toUpperCase(Locale.ROOT)));
      case LONG:
        return SchemaBuilder.int64();
      case FLOAT:
        return SchemaBuilder.float32();
      case DOUBLE:
        return SchemaBuilder.float64();
      case STRING:
        return SchemaBuilder.string();
      case BYTES:
        return SchemaBuilder.bytes();
      case ARRAY:
        return SchemaBuilder.array(toConnectSchema(schema.getElementType()).build());
      case MAP:
        return SchemaBuilder.map(
            Schema.STRING_SCHEMA, toConnectSchema(schema.getValueType()).build());
      case RECORD:
        SchemaBuilder struct = SchemaBuilder.struct();
        if (!schema.getFullName().startsWith(DEFAULT_NAME)) {
          struct.name(schema.getFullName());
        }
        for (org.apache.avro.Schema.Field field : schema.getFields()) {
          struct.field(field.name(), toConnectSchema(field.schema()).build());
        }
        return struct;
      case UNION:
        List<org.apache.avro.Schema> types = schema.getTypes();
        // Only a two-branch union with null first is read, and it becomes an optional schema. The
        // library's AvroData also reads other unions, as a struct with one field per branch.
        if (types.size() == 2 && types.get(0).getType() == org.apache.avro.Schema.Type.NULL) {
          return toConnectSchema(types.get(1)).optional();
        }
        // fall through
      default:
        throw new DataException("Unsupported Avro schema " + schema);
    }
  }

  private Object toConnect(Schema schema, Object value) {
    if (value == null) {
      return null;
    }
    switch (schema.type()) {
      case INT8:
        return ((Number) value).byteValue();
      case INT16:
        return ((Number) value).shortValue();
      case STRING:
        return value.toString();
      case BYTES:
        return value instanceof ByteBuffer ? Utils.toArray((ByteBuffer) value) : value;
      case ARRAY:
        List<Object> items = new ArrayList<>();
        for (Object item : (Collection<?>) value) {
          items.add(toConnect(schema.valueSchema(), item));
        }
        return items;
      case MAP:
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
          map.put(entry.getKey().toString(), toConnect(schema.valueSchema(), entry.getValue()));
        }
        return map;
      case STRUCT:
        Struct struct = new Struct(schema);
        for (Field field : schema.fields()) {
          struct.put(field, toConnect(field.schema(), ((GenericRecord) value).get(field.name())));
        }
        return struct;
      default:
        return value;
    }
  }
}
