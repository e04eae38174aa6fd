/*
 * Picks and builds a Generator from a format string, through one shared instance. A registry maps
 * names to generator classes; it starts with four entries and addGenerator can extend it.
 * getGenerator returns a new, configured instance on each call. An empty format gives a hashing
 * generator, a format that starts with a bracketed name gives the registered generator, and any
 * other format goes to a regex-driven generator.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl.generators;

import io.confluent.encryption.common.tokenization.tokenizer.impl.generators.impl.CreditCardGenerator;
import io.confluent.encryption.common.tokenization.tokenizer.impl.generators.impl.FirstNameGenerator;
import io.confluent.encryption.common.tokenization.tokenizer.impl.generators.impl.HashGenerator;
import io.confluent.encryption.common.tokenization.tokenizer.impl.generators.impl.LastNameGenerator;
import io.confluent.encryption.common.tokenization.tokenizer.impl.generators.impl.RegExGenerator;
import io.confluent.encryption.common.tokenization.tokenizer.impl.generators.impl.UUIDGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratorProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorProvider.class);
  /**
   * Matches a leading [Name], [Name:key=val] or [Name:key=val:key=val], where each part holds only
   * ASCII letters and '=' and any text after the bracket is ignored. A bracketed all-letter regex
   * class such as [abc] also matches and is read as a generator name.
   */
  private static final Pattern PATTERN = Pattern.compile(
      "^\\[([a-zA-Z]*):?([a-zA-Z=]*)?:?([a-zA-Z=]*)?]"
  );

  private final Map<String, Class<?>> generators = new HashMap<>();
  private static final GeneratorProvider instance = new GeneratorProvider();

  public static GeneratorProvider getInstance() {
    return instance;
  }

  private GeneratorProvider() {
    generators.put("FirstName", FirstNameGenerator.class);
    generators.put("LastName", LastNameGenerator.class);
    generators.put("CreditCard", CreditCardGenerator.class);
    generators.put("UUID", UUIDGenerator.class);
  }

  public synchronized void addGenerator(String generatorName, Class<Generator> generatorClass) {
    LOGGER.info("Adding generator '{}' with class '{}'.", generatorName, generatorClass);
    generators.put(generatorName, generatorClass);
  }

  public Generator getGenerator(String format) {
    if (StringUtils.isEmpty(format)) {
      return new HashGenerator();
    }

    Matcher matcher = PATTERN.matcher(format);
    if (matcher.find()) {
      // groupCount is 3 for this pattern, so parameters come from groups 2 and 3; for example,
      // [CreditCard:type=AMEX] gives the name CreditCard and the parameters {type=AMEX}.
      int groupCount = matcher.groupCount();
      String cmd = groupCount >= 1 ? matcher.group(1) : null;
      Map<String, String> parameters = new HashMap<>();
      for(int idx = 2; idx <= groupCount; idx += 1) {
        String value = matcher.group(idx);
        if (!StringUtils.isEmpty(value)) {
          String[] param = value.split("=");
          if (param.length >= 2) {
            // Keeps everything after the first '=' as the value, so a=b=c maps a to b=c; a part
            // without '=' is dropped.
            parameters.put(param[0], value.substring(param[0].length() + 1));
          }
        }
      }
      // An unregistered name, including the empty name from [], raises an error instead of falling
      // back.
      Class<?> generator = generators.getOrDefault(cmd, null);
      if (generator != null) {
        try {
          // Needs a public no-argument constructor; any failure while creating or configuring the
          // instance is logged and rethrown wrapped in a RuntimeException.
          Generator instance = (Generator) generator.getConstructor().newInstance();
          instance.configure(parameters);
          return instance;
        } catch (Throwable e) {
          LOGGER.error("Error instantiating generator '{}'.", cmd, e);
          throw new RuntimeException(e);
        }
      } else {
        LOGGER.error("No generator of name '{}'", cmd);
        throw new RuntimeException(String.format("No generator of name '%s'", cmd));
      }
    }
    // A format that does not start with the bracket syntax, such as [0-9]{4}, is treated as a
    // regular expression.
    return new RegExGenerator();
  }
}
