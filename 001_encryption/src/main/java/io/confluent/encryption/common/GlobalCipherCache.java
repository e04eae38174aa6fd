/*
 * Maps cipher IDs to ciphers in a concurrent map, so threads can read and add entries without
 * extra locking.
 */
package io.confluent.encryption.common;

import io.confluent.encryption.common.crypto.cipher.Cipher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JVM-wide cache of unwrapped data keys, by cipher ID.
 */
public class GlobalCipherCache {

    private static final Logger log = LoggerFactory.getLogger(GlobalCipherCache.class);

    private final Map<String, Cipher> ciphers = new ConcurrentHashMap<>();

    public Cipher getCipher(String cipherID, String cipherName) {
        // A null key would throw in ConcurrentHashMap.get, so a null ID is answered as a miss.
        Cipher cipher = cipherID == null ? null : ciphers.get(cipherID);
        log.debug("Cipher '{}' with ID '{}' {} in the global cache.", cipherName, cipherID, cipher == null ? "not found" : "found");
        return cipher;
    }

    public void putCipher(Cipher cipher) {
        // Ciphers with a null or empty ID are not stored, since they could never be looked up
        // again.
        if (StringUtils.isNotEmpty(cipher.getID())) {
            ciphers.put(cipher.getID(), cipher);
        }
    }
}
