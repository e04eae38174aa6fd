/*
 * Masks string values by matching them against a configured regular expression and rewriting them
 * with a configured replacement. Both properties are read from the per-field map on every call.
 * Compiled patterns are cached by their source text so that repeat calls reuse them. The
 * format-aware overload delegates to the plain one.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl.masking.impl;

import io.confluent.encryption.common.configuration.Alias;
import io.confluent.encryption.common.tokenization.tokenizer.impl.masking.MaskGenerator;
import io.confluent.encryption.common.tokenization.tokenizer.impl.masking.exceptions.MissingPropertyException;
import io.confluent.encryption.common.tokenization.tokenizer.types.Value;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mask based on Regex.
 */
@Alias("RegexMaskGenerator")
public class RegexMaskGenerator implements MaskGenerator {

  private static final Logger log = LoggerFactory.getLogger(RegexMaskGenerator.class);

  /**
   * Property indicate the {@link Pattern} to match.
   */
  public static final String REGEX = "regex";
  /**
   * Property holding the replacement applied to the matched value.
   */
  public static final String REPLACEMENT = "replacement";

  private final Map<String, Pattern> patterns = new HashMap<>();

  @Override
  public Value maskValue(Value valueToMask, Map<String, Object> fieldProperties) {

    // Non-string values, including nulls, are returned unchanged before any property is read, so a
    // missing property only raises for strings.
    if (!valueToMask.isType(String.class)) {
      return valueToMask;
    }

    String regex = getValue(REGEX, fieldProperties);
    String replacement = getValue(REPLACEMENT, fieldProperties);

    String value = (String) valueToMask.getValue();
    Pattern pattern = getPattern(regex);

    Matcher matcher = pattern.matcher(value);
    // matches() requires the whole string to match, and replaceFirst resets the matcher before
    // rewriting. For example, regex (\d{4})\d+ with replacement $1**** turns 12345678 into
    // 1234****. A partial match leaves the value untouched.
    return matcher.matches() ? new Value(matcher.replaceFirst(replacement)) : valueToMask;
  }

  @Override
  public Value maskValue(Value valueToMask, String format, Map<String, Object> fieldProperties) {

    return maskValue(valueToMask, fieldProperties);
  }

  private Pattern getPattern(String regex) {

    return patterns.computeIfAbsent(regex, Pattern::compile);
  }

  private String getValue(String key, Map<String, Object> fieldProperties) {

    if (!fieldProperties.containsKey(key)) {
      log.error("Property '{}' is missing.", key);
      throw new MissingPropertyException(key);
    }
    return fieldProperties.get(key).toString();
  }
}
