/*
 * Pairs a decoded value with the bytes it came from and the schema id read from the head of those
 * bytes.
 */
package io.confluent.encryption.ksql.internal.decoding;

import java.nio.ByteBuffer;

public class DeserializedObject<T> {

  public T getDeserializedObject() {
    return deserializedObject;
  }

  public byte[] getOriginalSerializedObject() {
    return originalSerializedObject;
  }

  public int getSchemaID() {
    return schemaID;
  }

  private final T deserializedObject;
  private final byte[] originalSerializedObject;
  private final int schemaID;

  public DeserializedObject(T deserializedObject, byte[] serializedObject) {
    this.deserializedObject = deserializedObject;
    this.originalSerializedObject = serializedObject;
    ByteBuffer buffer = ByteBuffer.wrap(serializedObject);
    // A leading zero byte marks the registry wire format, and the next four big-endian bytes are
    // the id; 00 00 00 00 07 gives 7. Any other first byte gives -1, and an empty array makes
    // get() throw.
    if (buffer.get() == 0) {
      this.schemaID = buffer.getInt();
    } else {  // case of bytes
      this.schemaID = -1;
    }
  }
}
