/*
 * Keeps the ciphers used while encoding one record, grouped by provider name and then by cipher
 * key, and writes them to a "ciphers" record header so that a later reader can preload the same
 * ciphers. The constructor parses that header as JSON through a custom deserializer that looks
 * each cipher up in the Encryption, and drops entries that come back null. Lookups go through
 * getCachedCipher, which tries the requested provider first, then any other provider holding the
 * same key, and only then asks the Encryption and caches the answer. Each cached item also caches
 * handlers per property set. toHeader serializes the cache back into the headers.
 */
package io.confluent.encryption.common.encoding;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.crypto.Encryption;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.exceptions.CipherProviderNotFoundException;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncodingCipherCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncodingCipherCache.class);

    private static final String CIPHERS = "ciphers";

    /**
     * Used only for writing in toHeader; the static block registers Jdk8Module so that the
     * Optional version getters are written as their contents.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Pairs a cipher with its provider name. The getters give the JSON fields cipherName,
     * cipherVersion, cipherVersionString and providerName, which are the fields the deserializer
     * reads back.
     */
    private static class CipherCacheItem {
        protected String providerName;
        protected Cipher cipher;
        /**
         * Keyed by properties.toString(), so two property objects with the same string form share
         * one handler.
         */
        private final Map<String, CipherHandler> handlerCache = new HashMap<>();

        /**
         * Read by Jackson during serialization, which is why the unused warning is suppressed.
         */
        @SuppressWarnings("unused")
        public String getCipherName() {
            return cipher.getName();
        }

        @SuppressWarnings("unused")
        public Optional<Integer> getCipherVersion() {
            return cipher.getVersion().getVersion();
        }

        @SuppressWarnings("unused")
        public Optional<String> getCipherVersionString() {
            return cipher.getVersion().getVersionString();
        }

        /**
         * A null provider name is left out of the JSON, and getStringValue then reads it back as
         * null.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public String getProviderName() {
            return providerName;
        }

        public CipherCacheItem(String providerName, Cipher cipher) {
            Objects.requireNonNull(cipher);
            this.providerName = providerName;
            this.cipher = cipher;
        }

        /**
         * Synchronized because handlerCache is a plain HashMap. With computeIfAbsent, each
         * properties string gets one handler, created on first use.
         */
        public synchronized CipherHandler getHandler(CipherProperties properties) {
            return handlerCache.computeIfAbsent(properties.toString(),
                    s -> cipher.getHandler(properties)
            );
        }

    }

    /**
     * Rebuilds cache items from the "ciphers" header. It needs this record's headers and the
     * Encryption, so it cannot be shared between records.
     */
    private static class CipherCacheItemDeserializer extends StdDeserializer<CipherCacheItem> {

        private final Encryption encryption;
        private final Headers headers;
        private final boolean forKeyProcessing;

        public CipherCacheItemDeserializer(
                Encryption encryption,
                Headers headers,
                boolean forKeyProcessing
        ) {
            super(CipherCacheItem.class);
            this.encryption = encryption;
            this.headers = headers;
            this.forKeyProcessing = forKeyProcessing;
        }

        @Override
        public CipherCacheItem deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            JsonNode node = jsonParser.getCodec().readTree(jsonParser);
            String cipherName = getStringValue(node, "cipherName");
            String providerName = getStringValue(node, "providerName");
            CipherVersion cipherVersion = getVersion(node);

            // A header whose name ends with the cipher name marks a key that travels inside the
            // headers, so it is not preloaded. Returning null makes the constructor drop the
            // entry.
            Header header = HeadersUtils.findHeaderBySuffix(headers, cipherName, forKeyProcessing);

            if (header != null) {
                LOGGER.debug("Skipping preloading cipher '{}', looks like it is a generated key.", cipherName);
                return null;
            }

            try {
                // The comparison uses ==, so only the UNKNOWN_VERSION instance returned by
                // getVersion's fallback selects the lookup without a version.
                Cipher cipher = cipherVersion == Cipher.UNKNOWN_VERSION
                        ? encryption.getCipher(providerName, cipherName)
                        : encryption.getCipher(providerName, cipherName, cipherVersion);

                return cipher != null
                    ? new CipherCacheItem(providerName, cipher)
                    : null;
            } catch (KeyNotFoundException e) {
                LOGGER.trace("Key '{}' was not found. Returning null.", cipherName);
                return null;
            } catch (CipherProviderNotFoundException e) {
                LOGGER.trace("Cipher provider '{}' was not found. Returning null.", providerName);
                return null;
            }
        }

        private String getStringValue(JsonNode node, String key) {
            JsonNode field = node.get(key);
            return field != null
                    ? field.asText()
                    : null;
        }

        private CipherVersion getVersion(JsonNode node) {
            JsonNode field = node.get("cipherVersion");
            // A numeric cipherVersion wins over cipherVersionString. A JSON null counts as absent.
            // If the node is not numeric, Jackson's intValue gives 0.
            if (field != null && !(field instanceof NullNode)) {
                return new CipherVersion(field.intValue());
            }

            JsonNode versionString = node.get("cipherVersionString");
            if (versionString != null && !(versionString instanceof NullNode)) {
                return new CipherVersion(versionString.asText());
            }

            return Cipher.UNKNOWN_VERSION;
        }
    }

    static {
        mapper.registerModule(new Jdk8Module());
    }

    /**
     * Maps provider name to cipher key to item. Header entries use the JSON map keys, putCipher
     * uses cipher.getName(), and lookups use getCipherKey.
     */
    private final Map<String, Map<String, CipherCacheItem>> cipherCache = new HashMap<>();
    private final Encryption encryption;

    public EncodingCipherCache(
            Headers headers,
            boolean forKeyProcessing,
            EncryptionStack encryptionStack
    ) {
        encryption = encryptionStack.getEncryption();

        // With null headers or an empty "ciphers" value, the cache starts empty.
        if (headers != null) {
            String ciphers = HeadersUtils.getString(headers, CIPHERS, forKeyProcessing);

            if (StringUtils.isNotEmpty(ciphers)) {
                // A fresh mapper is built here because the registered deserializer carries this
                // record's headers and Encryption.
                ObjectMapper om = new ObjectMapper();

                SimpleModule module = new SimpleModule();
                module.addDeserializer(CipherCacheItem.class, new CipherCacheItemDeserializer(encryption, headers, forKeyProcessing));
                om.registerModule(module);

                TypeReference<ArrayList<HashMap<String, CipherCacheItem>>> typeRef = new TypeReference<ArrayList<HashMap<String, CipherCacheItem>>>() {};
                try {
                    // The expected shape is what toHeader writes: an array of key-to-item maps.
                    // For example, [{"k":{"cipherName":"k","providerName":"p"}}] becomes
                    // {"p":{"k":item}}.
                    ArrayList<HashMap<String, CipherCacheItem>> items = om.readValue(ciphers, typeRef);
                    items.forEach(item -> item.entrySet().stream()
                            .filter(entry -> entry.getValue() != null)
                            .forEach(entry -> cipherCache.computeIfAbsent(entry.getValue().providerName, s -> new HashMap<>()).put(entry.getKey(), entry.getValue())));
                } catch (JsonProcessingException e) {
                    LOGGER.error("Error preloading used keys.", e);
                }
            }
        }
    }

    public boolean isEmpty() {
        return cipherCache.isEmpty();
    }

    /**
     * Unlike getCachedCipher, this checks only the given provider and never falls back to other
     * providers or to the Encryption.
     */
    public synchronized boolean containsCipher(
            String cipherName,
            String providerName
    ) {
        return cipherCache.containsKey(providerName) && cipherCache.get(providerName).containsKey(getCipherKey(cipherName));
    }

    /**
     * Returns the cipher handler for the given name, provider, and cipher properties.
     *
     * @return a new handler for cipher or the cached item.
     */
    public synchronized CipherHandler getHandler(
            String cipherName,
            CipherProperties properties,
            String providerName
    ) {
        // The resolved item, wherever it came from, builds or reuses the handler for these
        // properties.
        CipherCacheItem cipherCacheItem = getCachedCipher(cipherName, providerName);
        return cipherCacheItem != null
                ? cipherCacheItem.getHandler(properties)
                : null;
    }

    public synchronized Cipher getCipher(String cipherName, String providerName) {
        return getCachedCipher(cipherName, providerName).cipher;
    }

    /**
     * Replaces any entry with the same name under this provider. The name is stored as getName()
     * returns it, without the "default" mapping, and the stored cipher is returned.
     */
    public synchronized Cipher putCipher(Cipher cipher, String providerName) {
        cipherCache.computeIfAbsent(providerName, s -> new HashMap<>()).put(cipher.getName(), new CipherCacheItem(providerName, cipher));
        return cipherCache.get(providerName).get(cipher.getName()).cipher;
    }

    public void toHeader(Headers headers, boolean forKeyProcessing) {

        // An empty cache writes nothing. The JSON is built inside the supplier passed to
        // setIfMissing. A serialization failure is logged and gives an empty byte array. getBytes
        // uses the platform default charset.
        if (headers != null && !cipherCache.isEmpty()) {
            HeadersUtils.setIfMissing(headers, CIPHERS, forKeyProcessing,
                    () -> {
                        try {
                            String ciphers = mapper.writeValueAsString(cipherCache.values());
                            return ciphers.getBytes();
                        } catch (JsonProcessingException e) {
                            LOGGER.error("Error serializing ciphers.", e);
                            return new byte[0];
                        }
                    }
            );
        }
    }

    private String getCipherKey(String cipherName) {
        // Null and empty names both map to "default", so they share one cache entry.
        return StringUtils.isEmpty(cipherName) ? "default" : cipherName;
    }

    /**
     * For example, with the cache {"p1":{"k":A}}, a request for ("k","p2") finds no "p2" map. The
     * scan then finds A under "p1" and returns it without storing it under "p2". A request for
     * ("x","p2") finds nothing anywhere, so it creates the "p2" map and stores a new item for "x".
     */
    private synchronized CipherCacheItem getCachedCipher(String cipherName, String providerName) {
        final String cipherKey = getCipherKey(cipherName);
        Map<String, CipherCacheItem> cacheItemMap = null;

        if (cipherCache.containsKey(providerName)) {
            cacheItemMap = cipherCache.get(providerName);
        }

        if (cacheItemMap != null && cacheItemMap.containsKey(cipherKey)) {
            return cacheItemMap.get(cipherKey);
        }

        // Providers are scanned in HashMap order. If several other providers hold the key, which
        // one is returned is not defined.
        CipherCacheItem cipherCacheItem = cipherCache.keySet().stream()
                .filter(s -> !StringUtils.equals(s, providerName))
                .map(cipherCache::get)
                .filter(cipherCacheItemMap -> cipherCacheItemMap.containsKey(cipherKey))
                .map(cipherCacheItemMap -> cipherCacheItemMap.get(cipherKey))
                .findFirst()
                .orElse(null);

        if (cipherCacheItem != null) {
            return cipherCacheItem;
        }

        // The Encryption receives the raw cipherName, while the entry is stored under the mapped
        // key. An empty name is therefore fetched as given but cached as "default".
        return cipherCache.computeIfAbsent(providerName, s -> new HashMap<>()).computeIfAbsent(getCipherKey(cipherName), s -> new CipherCacheItem(providerName, encryption.getCipher(providerName, cipherName)));
    }
}
