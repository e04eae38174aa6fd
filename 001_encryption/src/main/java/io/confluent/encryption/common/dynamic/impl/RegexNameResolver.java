/*
 * Maps topic names to configured values with an ordered list of regular expressions. configure
 * reads the names list and each name's pattern and value, compiling them in list order; resolve
 * returns the value of the first pattern matching the whole topic name and throws when none does.
 */
package io.confluent.encryption.common.dynamic.impl;

import io.confluent.encryption.common.configuration.Alias;
import io.confluent.encryption.common.configuration.Configurable;
import io.confluent.encryption.common.dynamic.exceptions.NameResolvingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("RegexNameResolver")
public class RegexNameResolver extends AbstractNameResolver implements Configurable {
  private static final Logger LOGGER =
      LoggerFactory.getLogger(RegexNameResolver.class);

  private static class Item {
    private final Pattern pattern;
    private final String resolvedName;

    public Pattern getPattern() {
      return pattern;
    }

    public String getResolvedName() {
      return resolvedName;
    }

    public Item(String pattern, String resolvedName) {
      this.pattern = Pattern.compile(pattern);
      this.resolvedName = resolvedName;
    }

    public boolean isMatching(String toResolve) {
      // matches() needs the entire topic to fit, so pattern "order" does not match topic "orders".
      return this.pattern.matcher(toResolve).matches();
    }
  }

  private final List<Item> patterns = new ArrayList<>();

  @Override
  public void configure(Map<String, ?> map, String prefix) {
    RegexNameResolverConfig cfg = new RegexNameResolverConfig(map, prefix);

    List<String> names = cfg.getNames();

    names.forEach(
        name -> patterns.add(new Item(cfg.getRegEx(name), cfg.getValue(name))));
  }

  @Override
  protected String resolve(String topicName) {
    // List order decides overlaps: with names a then b, a's value wins for a topic both patterns
    // match.
    for (Item item : patterns) {
      if (item.isMatching(topicName)) {
        return item.getResolvedName();
      }
    }

    // No pattern matched, so the caller gets an unchecked exception instead of a name.
    LOGGER.error("Cannot resolve name.");
    throw new NameResolvingException();
  }
}
