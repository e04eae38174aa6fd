/*
 * Describes a store of ciphers keyed by key name. get also takes a version, but a store may ignore
 * it, as InMemoryCipherCache does.
 */
package io.confluent.encryption.common.crypto.cipher.impl.cache;

import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherVersion;

/**
 * A cache that holds ciphers by key name.
 */
public interface CipherCache {

  boolean containsKey(String keyName);

  Cipher get(String keyName, CipherVersion version);

  Cipher put(String keyName, Cipher cipher);

  Cipher remove(String keyName);

}
