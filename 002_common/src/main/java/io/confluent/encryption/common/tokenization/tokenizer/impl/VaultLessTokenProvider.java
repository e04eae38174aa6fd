/*
 * Replaces string values with tokens that keep the original layout, and turns such tokens back
 * into values. getToken removes separator characters (anything outside ASCII letters and digits),
 * cuts the rest into groups of groupLength characters and maps each group to a token. It then puts
 * the separators back at their original offsets. getValue runs the same split and reformat steps
 * around token-to-value lookups. Group/token pairs are cached in two in-memory maps that both
 * directions share, and the TokenRepository backs the cache, so a group already seen reuses its
 * token.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl;

import io.confluent.encryption.common.configuration.Builder;
import io.confluent.encryption.common.tokenization.TokenizationExecutionContext;
import io.confluent.encryption.common.tokenization.repository.TokenRepository;
import io.confluent.encryption.common.tokenization.tokenizer.types.Value;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

@Builder(value = VaultLessTokenProviderBuilder.class, Alias = "VaultLessTokenProvider")
public class VaultLessTokenProvider extends AbstractTokenProvider {

  /**
   * Matches runs of non-word characters or underscore, meaning anything outside ASCII letters and
   * digits under default Java regex rules; split drops these runs as separators and reformat puts
   * them back.
   */
  private static final String NONE_ALPHA_PATTERN = "([\\W]|_)+";
  private static final Pattern PATTERN = Pattern.compile(NONE_ALPHA_PATTERN);
  private static final SecureRandom RANDOM = new SecureRandom();
  private enum CharType {
    IS_NUMERIC,
    IS_ALPHA,
    IS_BOTH
  }


  /**
   * Token to value. It is always filled together with values so a cached pair can be found from
   * either side, and generateRandomString checks it to avoid a token already in use in this
   * instance.
   */
  private final Map<String, String> tokens = new HashMap<>();
  /**
   * Group value to token, the reverse of tokens.
   */
  private final Map<String, String> values = new HashMap<>();
  private final int groupLength;

  public int getGroupLength() {
    return groupLength;
  }

  public VaultLessTokenProvider(
      String name,
      TokenRepository repository,
      int groupLength
  ) {
    super(name, repository);
    this.groupLength = groupLength;
  }

  @Override
  public Value getToken(
      Value valueToTokenize,
      Map<String, Object> fieldProperties,
      TokenizationExecutionContext executionContext
  ) {
    // Non-string values pass through unchanged, in this direction and in getValue.
    if (!valueToTokenize.isType(String.class)) {
      return valueToTokenize;
    }

    String strValue = (String) valueToTokenize.getValue();
    // This local list of groups shadows the values field; groups are tokenized in order so that
    // reformat joins them back in the same order.
    List<String> values = split(strValue);
    List<String> allTokens = new ArrayList<>();

    values.forEach(v -> allTokens.add(generateToken(v)));
    return reformat(allTokens, strValue);
  }

  @Override
  public Value getToken(Value valueToTokenize, String format, Map<String, Object> fieldProperties,
                        TokenizationExecutionContext executionContext) {
    return getToken(valueToTokenize, fieldProperties, executionContext);
  }

  @Override
  public Value getValue(
      Value value,
      Map<String, Object> fieldProperties,
      TokenizationExecutionContext executionContext
  ) {
    if (!value.isType(String.class)) {
      return value;
    }

    String token = (String) value.getValue();
    List<String> allTokens = split(token);
    List<String> allValues = retrieveValues(allTokens);
    return reformat(allValues, token);
  }

  private List<String> retrieveValues(List<String> allTokens) {
    List<String> allValues = new ArrayList<>();
    allTokens.forEach(token -> allValues.add(getValueFromToken(token)));
    return allValues;
  }

  /**
   * Joins the pieces, then inserts each separator run found in formattedValue at its original
   * start offset. Matches come left to right, so earlier runs are already in place and the offsets
   * line up. For example, tokens 804 and 391 for 123-456 join to 804391, and the dash at offset 3
   * gives 804-391. The offsets only line up when each piece has the length of the group it
   * replaced.
   */
  private Value reformat(List<String> allValues, String formattedValue) {
    StringBuilder result = new StringBuilder(String.join("", allValues));
    Matcher matcher = PATTERN.matcher(formattedValue);
    boolean found = matcher.find();
    while (found) {
      String group = matcher.group();
      result.insert(matcher.start(), group);
      found = matcher.find();
    }

    return new Value(result.toString());
  }

  /**
   * Drops separators and cuts the rest into chunks of groupLength, with a shorter last chunk. For
   * example, 1234-5678 with length 3 gives 123, 456, 78. Input with no letters or digits gives an
   * empty list.
   */
  private List<String> split(String valueToSplit) {
    List<String> values = new ArrayList<>();
    String alpha = valueToSplit.replaceAll(NONE_ALPHA_PATTERN, "");
    final int textLength = alpha.length();
    for (int start = 0; start < textLength; start += groupLength) {
      values.add(alpha.substring(start, Math.min(textLength, start + groupLength)));
    }
    return values;
  }

  /**
   * Checks the local cache first and asks the repository only on a miss, then caches the answer in
   * both maps.
   */
  private String getValueFromToken(String token) {
    String value = tokens.get(token);
    if (StringUtils.isEmpty(value)) {
      value = getTokenRepository().getValueForToken(token, Collections.emptyMap());
      tokens.put(token, value);
      values.put(value, token);
    }
    return value;
  }

  /**
   * Looks the group up locally, then in the repository. Only when both miss does it create a
   * random token of the same length and character class and store the pair in the repository. Any
   * pair fetched or created here is cached locally.
   */
  private String generateToken(String value) {
    CharType charType = getCharType(value);
    String token = values.get(value);
    if (StringUtils.isEmpty(token)) {
      token = getTokenRepository().getTokenForValue(value, Collections.emptyMap());
      if (StringUtils.isEmpty(token)) {
        token = generateRandomString(value.length(), charType);
        getTokenRepository().putTokenValuePair(token, value, Collections.emptyMap());
      }
      tokens.put(token, value);
      values.put(value, token);
    }
    return token;
  }

  private String generateRandomString(int length, CharType charType) {
    String token;
    do {
      switch (charType) {
        case IS_NUMERIC:
          token = RandomStringUtils.random(length, 0, 0, false, true, null, RANDOM);
          break;
        case IS_ALPHA:
          token = RandomStringUtils.random(length, 0, 0, true, false, null, RANDOM);
          break;
        default:
          token = RandomStringUtils.random(length, 0, 0, true, true, null, RANDOM);
          break;
      }
    } while (tokens.containsKey(token));
    return token;
  }


  /**
   * Classifies a group by its first character and returns IS_BOTH at the first character of the
   * other kind. For example, 123 is IS_NUMERIC, abc is IS_ALPHA and a1b is IS_BOTH; any non-digit
   * counts as alpha. charAt(0) needs a non-empty group, which split supplies.
   */
  private CharType getCharType(String value) {
    int character = value.charAt(0);
    CharType charType = Character.isDigit(character) ? CharType.IS_NUMERIC : CharType.IS_ALPHA;
    for (int idx = 1; idx < value.length(); idx += 1) {
      character = value.charAt(idx);
      if (Character.isDigit(character)) {
        if (charType != CharType.IS_NUMERIC) {
          return CharType.IS_BOTH;
        }
      } else {
        if (charType != CharType.IS_ALPHA) {
          return CharType.IS_BOTH;
        }
      }
    }
    return charType;
  }
}
