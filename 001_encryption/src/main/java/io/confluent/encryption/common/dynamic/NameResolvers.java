/*
 * Parses resolve triggers in configuration names and supplies cached NameResolver instances. A
 * name such as "${resolve:regex}" is split by getKeyNameResolver into the placeholder "${resolve}"
 * and the resolver name "regex", while a plain name passes through unresolved. An instance keeps
 * one resolver per name, built on first request through a ScopeRegistry from the
 * "<name>.resolver.class" entry of its configuration, with DefaultNameResolver as the fallback.
 */
package io.confluent.encryption.common.dynamic;

import io.confluent.encryption.common.configuration.ScopeRegistry;
import io.confluent.encryption.common.dynamic.impl.DefaultNameResolver;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NameResolvers {

  public static final String NAME_RESOLVER_KEY = "resolver.class";

  public static final String RESOLVE_TRIGGER_PREFIX = "${resolve";

  public static final String RESOLVE_TRIGGER_WITH_NAME = RESOLVE_TRIGGER_PREFIX + ":";
  public static final String RESOLVE_TRIGGER_WITHOUT_NAME = RESOLVE_TRIGGER_PREFIX + "}";

  public static final String DEFAULT_NAME_RESOLVER_NAME = "defaultnameresolver";


  public static class KeyNameResolver {

    private final String cipherName;

    private final String resolverName;

    private final boolean isResolvable;

    public boolean isResolvable() {
      return isResolvable;
    }

    public String getCipherName() {
      return cipherName;
    }

    public String getResolverName() {
      return resolverName;
    }

    public KeyNameResolver(String cipherName, String resolverName, boolean isResolvable) {
      this.cipherName = cipherName;
      this.resolverName = resolverName;
      this.isResolvable = isResolvable;
    }
  }

  /**
   * True only for a non-empty name starting with "${resolve"; null and "" give false.
   */
  public static boolean shouldResolve(String nameToResolve) {
    return !StringUtils.isEmpty(nameToResolve)
        && nameToResolve.startsWith(RESOLVE_TRIGGER_PREFIX);
  }

  /**
   * For a trigger the cipher name becomes the bare placeholder "${resolve}" and the resolver name
   * is extracted; otherwise the name is kept as is with a null resolver name.
   */
  public static KeyNameResolver getKeyNameResolver(String nameToResolve) {
    if (shouldResolve(nameToResolve)) {
      return new KeyNameResolver(
          RESOLVE_TRIGGER_WITHOUT_NAME,
          NameResolvers.getNameResolverName(nameToResolve), true);
    } else {
      return new KeyNameResolver(nameToResolve, null, false);
    }
  }

  /**
   * Expects a name already accepted by shouldResolve. "${resolve}" has the placeholder's length of
   * 10 and maps to the default name; otherwise the 10-character "${resolve:" prefix and the last
   * character are cut, so "${resolve:regex}" yields "regex".
   */
  public static String getNameResolverName(String nameToResolve) {
    if (nameToResolve.length() == RESOLVE_TRIGGER_WITHOUT_NAME.length()) {
      return DEFAULT_NAME_RESOLVER_NAME;

    } else {
      return nameToResolve.substring(
          RESOLVE_TRIGGER_WITH_NAME.length(), nameToResolve.length() - 1);
    }
  }


  /**
   * Cache of built resolvers keyed by resolver name; an empty or null name is stored under the
   * default name.
   */
  private final Map<String, NameResolver> resolvers = new HashMap<>();

  private final Map<String, ?> configuration;

  private final ScopeRegistry registry = new ScopeRegistry();

  public NameResolvers(Map<String, ?> configuration) {
    this.configuration = configuration;
  }

  /**
   * A null or empty name is cached under the default name, but the name exactly as given is passed
   * to getNameResolver when building.
   */
  public NameResolver getResolver(String name) {
    String resolverName = StringUtils.isEmpty(name) ? DEFAULT_NAME_RESOLVER_NAME : name;
    if (resolvers.containsKey(resolverName)) {
      return resolvers.get(resolverName);

    } else {
      NameResolver resolver = getNameResolver(configuration, name, registry);

      resolvers.put(resolverName, resolver);

      return resolver;
    }
  }


  public static NameResolver getNameResolver(
      Map<String, ?> properties,
      String prefix,
      ScopeRegistry scopeRegistry) {
    // The registry looks up the class under "<prefix>.resolver.class" in the properties; a null
    // result falls back to a DefaultNameResolver that returns names unchanged.
    NameResolver nameResolver =
        scopeRegistry.getOrCreate(
            prefix, String.join(".", prefix, NAME_RESOLVER_KEY), properties);

    return (nameResolver != null)
        ? nameResolver
        : new DefaultNameResolver();
  }
}
