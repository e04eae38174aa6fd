package io.confluent.encryption.common.encoding.fields.protobufs.internal;

import com.google.protobuf.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache for message and message builders.
 */
public class MessageBuilderProvider {
  /**
   * Keyed by message equality, so two equal messages share one cached builder, and edits made
   * through it are seen by both callers.
   */
  private final Map<Message, Message.Builder> builders = new HashMap<>();

  /**
   * Gets the message builder for the corresponding protocol message. If not exist in cache, it
   * will be created.
   * @param message the protocol message
   * @return the message builder
   */
  public Message.Builder getBuilder(Message message) {
    if (!builders.containsKey(message)) {
      builders.put(message, message.toBuilder());
    }
    return builders.get(message);
  }

}
