/* Stand-in for the maker's AvroSchemaUtils, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.avro;

import java.nio.ByteBuffer;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.reflect.ReflectData;

public class AvroSchemaUtils {

  /**
   * The Avro schema of a value: primitives map to their type, containers carry their schema, other
   * objects are reflected when {@code useReflection} is set.
   */
  public static Schema getSchema(Object object, boolean useReflection) {
    if (object == null) {
      return Schema.create(Schema.Type.NULL);
    } else if (object instanceof Boolean) {
      return Schema.create(Schema.Type.BOOLEAN);
    } else if (object instanceof Integer) {
      return Schema.create(Schema.Type.INT);
    } else if (object instanceof Long) {
      return Schema.create(Schema.Type.LONG);
    } else if (object instanceof Float) {
      return Schema.create(Schema.Type.FLOAT);
    } else if (object instanceof Double) {
      return Schema.create(Schema.Type.DOUBLE);
    } else if (object instanceof CharSequence) {
      return Schema.create(Schema.Type.STRING);
    } else if (object instanceof byte[] || object instanceof ByteBuffer) {
      return Schema.create(Schema.Type.BYTES);
    } else if (object instanceof GenericContainer) {
      return ((GenericContainer) object).getSchema();
    } else if (useReflection) {
      return ReflectData.get().getSchema(object.getClass());
    }
    throw new IllegalArgumentException("Unsupported Avro type " + object.getClass().getName()
        + ": a primitive, a GenericContainer, or a POJO with schema reflection");
  }
}
