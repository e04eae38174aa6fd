package io.confluent.encryption.common.utils;

import org.slf4j.helpers.MessageFormatter;

public class StringUtils {

  /**
   * Formats a message the way the loggers do: each {@code {}} takes the next argument.
   */
  public static String msg(String pattern, Object... args) {
    return MessageFormatter.arrayFormat(pattern, args).getMessage();
  }
}
