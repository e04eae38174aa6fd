/*
 * Caches the handler list built from a metadata provider, so each provider and subject pair is
 * turned into handlers once per expiry period. getCommands forms a string key and, on a miss,
 * builds one JSONMetadataHandler per metadata entry in the provider's iteration order.
 */
package io.confluent.encryption.common.encoding.fields.json.pojo;

import io.confluent.encryption.common.encoding.fields.common.metadata.MetadataProvider;
import io.confluent.encryption.common.encoding.fields.protobufs.ProtobufCommandsCache;
import io.confluent.encryption.common.utils.CryptoCache;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONMetadataHandlerCache extends CryptoCache<List<JSONMetadataHandler>> {
    private final static Logger LOGGER = LoggerFactory.getLogger(ProtobufCommandsCache.class);

    private final boolean forEncoding;

    /**
     * @param expiryTime The cache expiry time
     */
    public JSONMetadataHandlerCache(int expiryTime, boolean forEncoding) {
        super(expiryTime);
        this.forEncoding = forEncoding;
    }

    public List<JSONMetadataHandler> getCommands(MetadataProvider provider, boolean isKey) {
        // Example: value side, provider id 7, subject "orders-value" gives "v7:orders-value"; the
        // key side gives "k7:orders-value", so key and value lists never share an entry.
        final String key = String.format(
            "%s%d:%s",
            isKey ? "k" : "v",
            provider.getId(),
            provider.getSubject()
        );

        return super.getOrCreate(key, () -> {
            List<JSONMetadataHandler> handlers = new ArrayList<>();
            provider.forEach(metadata -> {
                try {
                    final JSONMetadataHandler cacheItem = new JSONMetadataHandler(
                        metadata,
                        forEncoding
                    );
                    handlers.add(cacheItem);
                } catch (Throwable e) {
                    LOGGER.error("Error during creation of cache item for metadata '{}'.",
                        metadata.getPropertyKeyName(), e);
                    // A failure on any one entry is rethrown out of the builder, so no partial
                    // list is returned for that key.
                    throw new RuntimeException(e);
                }
            });

            return handlers;
        });
    }
}
