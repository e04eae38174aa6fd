/*
 * Stores encryption metadata in Kafka record headers and can also carry those headers inside the
 * payload itself. Value metadata goes under "encryption/" and key metadata under
 * "encryption/key/", and because the key prefix lies inside the value prefix, value-side checks
 * must exclude it. The typed setters write only when a header is absent, the getters read the last
 * header with the full key, and findHeaderBySuffix matches by the key's ending. prepend packs
 * every header under "encryption/" ahead of the payload behind a marker, and fromBytes reverses
 * this, restoring those headers and returning the payload.
 */
package io.confluent.encryption.serializers.utils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeadersUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(HeadersUtils.class);

    public static final String VALUE_PREFIX = "encryption/";
    public static final String KEY_PREFIX = VALUE_PREFIX + "key/";

    /**
     * Leading marker of a payload built by prepend; containsHeader and fromBytes compare the first
     * four bytes against it.
     */
    public static byte[] MAGIC = new byte[]{(byte) 'H', (byte) 'E', (byte) 'A', (byte) 'D'};

    /**
     * One header in its embedded form: a 4-byte big-endian key length, the key bytes, a 4-byte
     * value length, then the value bytes.
     */
    private static class HeaderSerde {
        private final byte[] key;
        private final byte[] value;
        /**
         * Bytes this header takes when written: 4 + key length + 4 + value length.
         */
        private final int length;

        public int length() {
            return length;
        }

        /**
         * Reads one header from the buffer's current position and moves past it; readLength
         * rejects negative or oversized lengths before any array is allocated, so a corrupt length
         * fails with BufferUnderflowException rather than a huge allocation.
         */
        public HeaderSerde(ByteBuffer buffer) {
            int keySize = readLength(buffer);
            key = new byte[keySize];
            buffer.get(key);

            int valueSize = readLength(buffer);
            value = new byte[valueSize];
            buffer.get(value);

            length = 4 + key.length + 4 + value.length;
        }

        /**
         * Key bytes use the platform default charset, the same one toHeader decodes with; a header
         * with a null value fails here on value.length.
         */
        public HeaderSerde(Header header) {
            key = header.key().getBytes();
            value = header.value();

            length = 4 + key.length + 4 + value.length;
        }

        public void put(ByteBuffer buffer) {
            // The buffer must have room for length bytes past its position, which prepend ensures
            // by adding each serde's length to its size.
            buffer.putInt(key.length)
                    .put(key)
                    .putInt(value.length)
                    .put(value);
        }

        public Header toHeader() {
            return new RecordHeader(new String(key), value);
        }
    }

    /**
     * Value-side checks skip keys under KEY_PREFIX, since those also start with VALUE_PREFIX; null
     * headers count as none.
     */
    public static boolean hasEncryptionHeaders(Headers headers, boolean forKeyProcessing) {
        if (headers == null) {
            return false;
        }
        if (!forKeyProcessing) {
            for (final Header header : headers) {
                if (header.key().startsWith(VALUE_PREFIX) && !header.key().startsWith(KEY_PREFIX)) {
                    return true;
                }
            }
        } else {
            for (final Header header : headers) {
                if (header.key().startsWith(KEY_PREFIX)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Layout: MAGIC, header count, each HeaderSerde, payload length, payload; e.g. one header
     * "encryption/a" (12 key bytes) with a 2-byte value and a 10-byte payload needs 4 + 4 + 4 + 10
     * + (4 + 12 + 4 + 2) = 44 bytes. A null payload yields null without reading headers.
     */
    public static byte[] prepend(Headers headers, byte[] toBytes) {
        if (toBytes == null) {
            return null;
        }

        Header[] allHeaders = headers.toArray();
        int requiredSize =
                MAGIC.length + // MAGIC bytes
                4 + // number of headers to put
                4 + // size of the rest of the payload
                toBytes.length;

        List<HeaderSerde> serdes = new ArrayList<>();
        for (Header header : allHeaders) {
            // Headers outside "encryption/" are left out, while both key-side and value-side
            // encryption headers are kept; headers must not be null here.
            if (header.key().startsWith(VALUE_PREFIX)) {
                HeaderSerde serde = new HeaderSerde(header);
                requiredSize += serde.length;
                serdes.add(serde);
            }
        }

        // The size is exact, so the returned backing array holds nothing beyond the payload.
        ByteBuffer headersBytes = ByteBuffer.allocate(requiredSize);
        headersBytes.put(MAGIC);
        headersBytes.putInt(serdes.size());
        serdes.forEach(serde -> serde.put(headersBytes));
        headersBytes.putInt(toBytes.length).put(toBytes);

        return headersBytes.array();
    }

    /**
     * True when the bytes start with MAGIC and hold more than those four bytes; only the marker is
     * checked, not whether the rest parses.
     */
    public static boolean containsHeader(byte[] fromBytes)  {
        return fromBytes != null &&
                fromBytes.length > MAGIC.length &&
                fromBytes[0] == MAGIC[0] &&
                fromBytes[1] == MAGIC[1] &&
                fromBytes[2] == MAGIC[2] &&
                fromBytes[3] == MAGIC[3];
    }

    /**
     * Returns the input unchanged when the marker is absent or parsing fails; otherwise it adds
     * each embedded header to headers and returns just the payload. Headers added before a failure
     * stay in headers.
     */
    public static byte[] fromBytes(byte[] fromBytes, Headers headers) {
        if (fromBytes == null ||
                fromBytes.length <= MAGIC.length ||
                fromBytes[0] != MAGIC[0] ||
                fromBytes[1] != MAGIC[1] ||
                fromBytes[2] != MAGIC[2] ||
                fromBytes[3] != MAGIC[3]) {
            return fromBytes;
        }

        try {
            // The buffer's position starts just after MAGIC; any bytes left after the payload are
            // ignored.
            final ByteBuffer buffer = ByteBuffer.wrap(fromBytes, MAGIC.length, fromBytes.length - MAGIC.length);
            int nbOfHeaders = buffer.getInt();
            // A zero or negative count reads no headers.
            while (nbOfHeaders > 0) {
                final HeaderSerde serde = new HeaderSerde(buffer);
                headers.add(serde.toHeader());
                nbOfHeaders -= 1;
            }
            final int bufferSize = readLength(buffer);
            final byte[] bytes = new byte[bufferSize];
            buffer.get(bytes);

            return bytes;
        } catch (Throwable e) {
            LOGGER.warn("Error while getting headers from buffer.", e);
        }

        return fromBytes;
    }

    public static void clearEncryptionHeaders(
            Headers headers,
            boolean forKeyProcessing
    ) {
        if (headers == null) {
            return;
        }

        if (!forKeyProcessing) {
            // Iterating the toArray snapshot keeps removal off the collection being walked; remove
            // drops every header with that key, duplicates included.
            Arrays.stream(headers.toArray())
                    .filter(h -> h.key().startsWith(VALUE_PREFIX) && !h.key().startsWith(KEY_PREFIX))
                    .forEach(h -> headers.remove(h.key()));
        } else {
            Arrays.stream(headers.toArray())
                    .filter(h -> h.key().startsWith(KEY_PREFIX))
                    .forEach(h -> headers.remove(h.key()));
        }
    }

    public static void set(
            Headers headers,
            String key,
            byte[] value,
            boolean forKeyProcessing
    ) {
        if (headers == null) {
            return;
        }

        // add appends rather than replaces, so after repeated calls the getters, which read
        // lastHeader, see the newest value.
        headers.add(getPrefix(forKeyProcessing) + key, value);
    }

    public static boolean contains(
            Headers headers,
            String key,
            boolean forKeyProcessing
    ) {
        // Unlike set and get, this method and the IfMissing setters need non-null headers.
        String encryptionKey = getPrefix(forKeyProcessing) + key;

        return headers.lastHeader(encryptionKey) != null;
    }

    public static void setIfMissing(
            Headers headers,
            String key,
            boolean forKeyProcessing,
            Supplier<byte[]> supplier
    ) {
        String encryptionKey = getPrefix(forKeyProcessing) + key;

        if (headers.lastHeader(encryptionKey) == null) {
            // The supplier runs only when the header is absent.
            headers.add(encryptionKey, supplier.get());
        }
    }

    public static void setIntegerIfMissing(
            Headers headers,
            String key,
            boolean forKeyProcessing,
            Supplier<Integer> supplier
    ) {
        String encryptionKey = getPrefix(forKeyProcessing) + key;

        if (headers.lastHeader(encryptionKey) == null) {
            // The supplier must not return null, since the value is unboxed for the shifts.
            Integer value = supplier.get();
            // Big-endian 4 bytes; e.g. 258 becomes {0, 0, 1, 2}, which getInteger reads back as
            // 258.
            headers.add(
                    encryptionKey,
                    new byte[]{
                            (byte) ((value >> 24) & 0xFF),
                            (byte) ((value >> 16) & 0xFF),
                            (byte) ((value >> 8) & 0xFF),
                            (byte) (value & 0XFF)
                    }
            );
        }
    }

    public static void setBooleanIfMissing(
            Headers headers,
            String key,
            boolean forKeyProcessing,
            Supplier<Boolean> supplier
    ) {
        String encryptionKey = getPrefix(forKeyProcessing) + key;

        if (headers.lastHeader(encryptionKey) == null) {
            boolean value = supplier.get();
            headers.add(
                    encryptionKey,
                    new byte[]{(byte) (value ? 1 : 0)}
            );
        }
    }

    public static void setStringIfMissing(
            Headers headers,
            String key,
            boolean forKeyProcessing,
            Supplier<String> supplier
    ) {
        String encryptionKey = getPrefix(forKeyProcessing) + key;

        if (headers.lastHeader(encryptionKey) == null) {
            String value = supplier.get();
            // Encoded with the platform default charset, which getString and findStringBySuffix
            // also decode with.
            headers.add(encryptionKey, value.getBytes());
        }
    }

    public static int getInteger(
            Headers headers,
            String key,
            boolean forKeyProcessing
    ) {
        Header header = headers.lastHeader(getPrefix(forKeyProcessing) + key);
        byte[] value = header != null ? header.value() : null;
        // A missing header yields 0; a present value needs at least four bytes, read big-endian.
        return value == null ? 0 :
                (value[0] & 0xFF) << 24 |
                        (value[1] & 0xFF) << 16 |
                        (value[2] & 0xFF) << 8 |
                        (value[3] & 0xFF);
    }

    public static boolean getBoolean(
            Headers headers,
            String key,
            boolean forKeyProcessing
    ) {
        Header header = headers.lastHeader(getPrefix(forKeyProcessing) + key);
        byte[] value = header != null ? header.value() : null;
        // Only the first byte matters: any nonzero byte is true, and a missing header is false.
        return value != null && value[0] != 0;
    }

    public static String findStringBySuffix(
            Headers headers,
            String key,
            boolean forKeyProcessing
    ) {
        // Any key on the chosen side that ends with the given text matches, not only prefix + key.
        Header header = findHeaderBySuffix(headers, key, forKeyProcessing);
        byte[] value = header != null ? header.value() : null;
        return value == null ? null : new String(value);
    }

    public static String getString(
            Headers headers,
            String key,
            boolean forKeyProcessing
    ) {
        Header header = headers.lastHeader(getPrefix(forKeyProcessing) + key);
        byte[] value = header != null ? header.value() : null;
        return value == null ? null : new String(value);
    }

    public static byte[] get(
            Headers headers,
            String key,
            boolean forKeyProcessing
    ) {
        if (headers == null) {
            return null;
        }

        Header header = headers.lastHeader(getPrefix(forKeyProcessing) + key);

        // Only this getter tolerates null headers; it returns null then, as it does for a missing
        // key.
        return header != null ? header.value() : null;
    }

    public static Header findHeaderBySuffix(
            Headers headers,
            String lookupSuffix,
            boolean forKeyProcessing
    ) {
        if (headers == null) {
            LOGGER.error("No headers.");
            return null;
        }

        // Returns the first match in header order, whereas the getters use the last header with an
        // exact key.
        if (!forKeyProcessing) {
            return Arrays.stream(headers.toArray())
                    .filter(h ->
                            h.key().startsWith(VALUE_PREFIX) &&
                                    !h.key().startsWith(KEY_PREFIX) &&
                                    h.key().endsWith(lookupSuffix)
                    ).findFirst()
                    .orElse(null);
        } else {
            return Arrays.stream(headers.toArray())
                    .filter(h -> h.key().startsWith(KEY_PREFIX) && h.key().endsWith(lookupSuffix))
                    .findFirst()
                    .orElse(null);
        }
    }

    public static String removePrefix(
            String key,
            boolean forKeyProcessing
    ) {
        // Assumes key starts with the chosen prefix and strips that many characters; e.g.
        // "encryption/key/id" with forKeyProcessing gives "id".
        return key.substring(getPrefix(forKeyProcessing).length());
    }

    private static String getPrefix(boolean forKeyProcessing) {
        return forKeyProcessing ? KEY_PREFIX : VALUE_PREFIX;
    }

    private static int readLength(ByteBuffer buffer) {
        int size = buffer.getInt();
        // The size must fit in the bytes left, so the following get cannot run past the buffer;
        // otherwise it throws BufferUnderflowException, which fromBytes catches.
        if (size < 0 || size > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        return size;
    }
}
