/*
 * Replaces ${name} placeholders in a string with values from a caller-supplied ValueProvider.
 * canBeResolve reports whether any placeholder is present.
 */
package io.confluent.encryption.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util used to resolved variable used in String.
 */
public class VarResolver {

  /**
   * The reluctant group stops at the first closing brace, so names cannot contain '}'.
   */
  public static final Pattern DEFAULT_PATTERN = Pattern.compile("\\$\\{([^}]*?)\\}");

  public static boolean canBeResolve(String stringToResolved) {
    return org.apache.commons.lang3.StringUtils.isNotEmpty(stringToResolved)
      && DEFAULT_PATTERN.matcher(stringToResolved).find();
  }


  public static String resolve(String stringToResolve, ValueProvider valueProvider) {
    if (org.apache.commons.lang3.StringUtils.isEmpty(stringToResolve)) {
      return stringToResolve;
    }

    Matcher matcher = DEFAULT_PATTERN.matcher(stringToResolve);

    int idx = 0;
    StringBuilder builder = new StringBuilder();

    while (matcher.find()) {
      String var = matcher.group();
      // Stripping the leading ${ and the trailing } yields the key. For "a${x}b" with x mapped to
      // 1, the result is "a1b"; a null from the provider is appended as the text null.
      String replaceBy = valueProvider.getValue(var.substring(2, var.length() - 1));

      builder.append(stringToResolve, idx, matcher.start());
      builder.append(replaceBy);
      idx = matcher.end();
    }

    builder.append(stringToResolve, idx, stringToResolve.length());

    return builder.toString();
  }

  public interface ValueProvider {

    String getValue(String key);
  }

}
