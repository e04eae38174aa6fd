/*
 * Caches, per key or value side and per metadata provider, the list of ProtobufCommands built from
 * each metadata entry the provider yields. The list is therefore built once per cache key until
 * the entry expires.
 */
package io.confluent.encryption.common.encoding.fields.protobufs;

import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataProvider;
import io.confluent.encryption.common.utils.CryptoCache;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtobufCommandsCache extends CryptoCache<List<ProtobufCommand>> {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProtobufCommandsCache.class);

  private final boolean forEncoding;

  public ProtobufCommandsCache(int expiryTime, boolean forEncoding) {
    super(expiryTime);
    this.forEncoding = forEncoding;
  }

  public List<ProtobufCommand> getCommands(MetadataProvider provider,
                                                      boolean isKey) {
    // For example, a value-side provider with id 7 and subject orders-value gives the key
    // "v7:orders-value".
    String key = String.format("%s%d:%s", isKey ? "k" : "v", provider.getId(), provider.getSubject());
    return super.getOrCreate(key, () -> {
      List<ProtobufCommand> commands = new ArrayList<>();
      provider.forEach(metadata -> {
        try {
          ProtobufCommand cacheItem = new ProtobufCommand(metadata, forEncoding);
          commands.add(cacheItem);
        } catch (Throwable e) {
          LOGGER.error("Error during creation of cache item for metadata '{}'.", metadata.getPropertyKeyName(), e);
          throw new RuntimeException(e);
        }
      });
      return commands;
    });
  }
}
