/*
 * Maps a payload to its serialization type by reading the registry schema id from its first bytes
 * and looking that schema up in the registry. Results are kept per id in a synchronized LRU cache,
 * so each id costs at most one successful lookup while it stays cached. Bytes that do not start
 * with the wire format, schema types other than Avro or JSON, and failed lookups all come back as
 * plain byte arrays. configure must run first, because it creates both the cache and the registry
 * client.
 */
package io.confluent.encryption.ksql;

import io.confluent.encryption.common.utils.SchemaRegistryUtils;
import io.confluent.encryption.serializers.internal.SerializationTypes;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.kafka.common.cache.Cache;
import org.apache.kafka.common.cache.LRUCache;
import org.apache.kafka.common.cache.SynchronizedCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializationTypesCache {

  private static final Logger LOGGER = LoggerFactory.getLogger(SerializationTypesCache.class);

  /**
   * Up to this many schema ids are held; beyond that the least recently used entry is evicted and
   * looked up again on its next use.
   */
  private static final int DEFAULT_CACHE_CAPACITY = 1000;
  private Cache<Integer, SerializationType> cache;
  private SchemaRegistryClient schemaRegistryClient;

  public void configure(final Map<String, ?> map) {
    cache = new SynchronizedCache<>(new LRUCache<>(DEFAULT_CACHE_CAPACITY));
    schemaRegistryClient = SchemaRegistryUtils.getSchemaRegistryClient(map);
  }

  public SerializationType getSerializationType(byte[] bytes) {
    final Integer schemaID = getSchemaID(bytes);
    // No id means the bytes are not in registry wire format, and that result is not cached.
    if (schemaID == null) {
      return new SerializationType(SerializationTypes.KAFKA_BYTEARRAY);
    }

    SerializationType type = cache.get(schemaID);
    if (type == null) {
      // The cache is checked again under the lock so that concurrent callers with the same id make
      // one registry request between them.
      synchronized (this) {
        type = cache.get(schemaID);
        if (type == null) {
          try {
            final ParsedSchema parsedSchema = schemaRegistryClient.getSchemaById(schemaID);
            final String schemaType = parsedSchema.schemaType();
            // Only the registry type names AVRO and JSON map to a schema-aware type; any other
            // type is treated as plain bytes.
            switch (schemaType) {
              case "AVRO":
                type =
                    new SerializationType(parsedSchema, schemaID, SerializationTypes.AVRO);
                break;
              case "JSON":
                type =
                    new SerializationType(parsedSchema, schemaID, SerializationTypes.JSON_SCHEMA);
                break;
              default:
                type =
                    new SerializationType(SerializationTypes.KAFKA_BYTEARRAY);
            }
          } catch (RestClientException | IOException e) {
            // The exception is passed as the last argument, so the logger prints its stack trace
            // along with the id.
            LOGGER.error("Error getting schema '{}'.", schemaID, e);
            type = new SerializationType(SerializationTypes.KAFKA_BYTEARRAY);
            if (e instanceof SocketException || e instanceof SocketTimeoutException) {
              // The registry was not reached: ask again for the next record.
              return type;
            }
          }
          // Lookup errors other than socket failures are cached too, so such an id is not asked
          // for again until it is evicted.
          cache.put(schemaID, type);
        }
      }
    }
    return type;
  }

  // Reads the schema id from the wire format: magic byte 0 followed by a 4-byte id.
  private Integer getSchemaID(byte[] bytes) {
    // Returns null for null input, for fewer than five bytes, or when the first byte is not zero.
    if (bytes == null || bytes.length < 5 || bytes[0] != 0) {
      return null;
    }
    // ByteBuffer reads big-endian by default; for example, bytes 0,0,0,1,2 give the id 258.
    final ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, 1, 4);
    return byteBuffer.getInt();
  }
}
