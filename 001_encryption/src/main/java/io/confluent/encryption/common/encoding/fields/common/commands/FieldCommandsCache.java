/*
 * Cache of built field commands, kept apart for the record keys and record values of a subject.
 */
package io.confluent.encryption.common.encoding.fields.common.commands;

import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.utils.CryptoCache;

import java.util.function.Supplier;

public class FieldCommandsCache<T, C extends Command<ObjectWrapper<T>>> extends
    CryptoCache<C> {

  public FieldCommandsCache(int expiryTime) {
    super(expiryTime);
  }

  public synchronized C getOrCreate(String subject, boolean isKey, Supplier<C> supplier) {
    // The prefix splits the key space: subject "orders" is stored as "korders" for keys and
    // "vorders" for values.
    return getOrCreate((isKey ? "k" : "v") + subject, supplier);
  }

}
