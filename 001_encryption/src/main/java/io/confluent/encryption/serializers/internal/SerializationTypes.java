/*
 * Lists six serialization formats: Avro, JSON, JSON Schema and three plain Kafka types.
 */
package io.confluent.encryption.serializers.internal;

public enum SerializationTypes {
  AVRO,
  JSON,
  JSON_SCHEMA,
  KAFKA_BYTEARRAY,
  KAFKA_BYTEBUFFER,
  KAFKA_STRING
}
