/*
 * Parses, holds and prints cipher properties in a sorted map. Typed readers give the
 * ignore-errors, cache and store-ID flags with their defaults.
 */
package io.confluent.encryption.common.crypto.cipher.handlers;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.AbstractConfig;

/**
 * Properties of a cipher, written as text {@code k1=v1,k2=v2}. Each pair is split on its first
 * {@code =}, so values may end in {@code =} (base64). The text is printed in key order.
 */
public class CipherProperties {

  public static final String IGNORE_ERRORS = "ignore.errors";
  public static final String CACHE = "cache";
  public static final String STORE_ID = "store.id";

  private final Map<String, String> map = new TreeMap<>();

  public CipherProperties() {
  }

  public CipherProperties(String properties) {
    if (properties == null) {
      return;
    }
    // Example: "b=x==, a = 1 ,junk" gives a="1" and b="x=="; "junk" has no = and is dropped, as is
    // any pair with an empty key, and a later duplicate key overwrites an earlier one.
    for (String pair : properties.split(",")) {
      int idx = pair.indexOf('=');
      String key = idx < 0 ? "" : pair.substring(0, idx).trim();
      if (!key.isEmpty()) {
        map.put(key, pair.substring(idx + 1).trim());
      }
    }
  }

  /**
   * Copies the entries, so later changes to either object do not affect the other; a null source
   * gives an empty set.
   */
  public CipherProperties(CipherProperties properties) {
    if (properties != null) {
      map.putAll(properties.map);
    }
  }

  public CipherProperties(AbstractConfig cfg, String key) {
    // A null setting yields an empty set through the string constructor.
    this(cfg.getString(key));
  }

  /**
   * Returns the live map of the properties.
   */
  public Map<String, String> getMap() {
    return map;
  }

  public boolean containsKey(String key) {
    return map.containsKey(key);
  }

  public String get(String key) {
    return map.get(key);
  }

  public String getOrDefault(String key, String defaultValue) {
    return map.getOrDefault(key, defaultValue);
  }

  public String put(String key, String value) {
    return map.put(key, value);
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }

  public boolean isIgnoreError() {
    // Flags are read with Boolean.parseBoolean, so any value other than "true" in any case reads
    // as false; ignore.errors defaults to false, while cache and store.id default to true.
    return Boolean.parseBoolean(map.getOrDefault(IGNORE_ERRORS, "false"));
  }

  public boolean isCacheEnabled() {
    return Boolean.parseBoolean(map.getOrDefault(CACHE, "true"));
  }

  public boolean isStoreIdEnabled() {
    return Boolean.parseBoolean(map.getOrDefault(STORE_ID, "true"));
  }

  @Override
  public String toString() {
    return map.entrySet().stream()
        .map(entry -> entry.getKey() + "=" + entry.getValue())
        .collect(Collectors.joining(","));
  }
}
