/*
 * Converts a duration string with an optional unit suffix into milliseconds, returning 0 for
 * empty, digitless or zero input.
 */
package io.confluent.encryption.common.utils;

import java.util.Locale;

public class Helpers {

  public static long toMilliseconds(String toParse) {
    if (org.apache.commons.lang3.StringUtils.isEmpty(toParse)) {
      return 0L;
    }
    String digits = toParse.replaceAll("[\\D]", "");

    if (org.apache.commons.lang3.StringUtils.isEmpty(digits)) {
      return 0L;
    }

    long timeout = Long.parseLong(digits);

    if (timeout == 0) {
      return 0;
    }

    // The unit is whatever follows the first digits.length() characters. So "10s" yields 10000,
    // while an unknown suffix such as "ms" leaves the number unscaled.
    String unit = toParse.substring(digits.length()).toLowerCase(Locale.ROOT).trim();

    if (org.apache.commons.lang3.StringUtils.isNotEmpty(unit)) {
      // convert to milliseconds if a unit is defined
      if (unit.matches("s|seconds")) {
        timeout *= 1000;
      } else if (unit.matches("m|mins|minutes")) {
        timeout *= (1000 * 60);
      } else if (unit.matches("h|hours")) {
        timeout *= (1000 * 60 * 60);
      } else if (unit.matches("d|days")) {
        timeout *= (1000 * 60 * 60 * 24);
      }
    }
    return timeout;
  }
}
