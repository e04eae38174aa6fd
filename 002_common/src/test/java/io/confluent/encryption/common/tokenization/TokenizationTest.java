package io.confluent.encryption.common.tokenization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.encryption.common.configuration.ScopeRegistry;
import io.confluent.encryption.common.tokenization.repository.TokenRepository;
import io.confluent.encryption.common.tokenization.repository.impl.NoopRepository;
import io.confluent.encryption.common.tokenization.repository.impl.ValueTransformer;
import io.confluent.encryption.common.tokenization.repository.impl.cache.GenericCacheRepository;
import io.confluent.encryption.common.tokenization.repository.impl.cache.impl.InMemoryCache;
import io.confluent.encryption.common.tokenization.tokenizer.TokenProvider;
import io.confluent.encryption.common.tokenization.tokenizer.impl.DefaultTokenProviderBuilder;
import io.confluent.encryption.common.tokenization.tokenizer.types.Value;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class TokenizationTest {

  /**
   * JUnit builds a new instance for each test method, so every test gets its own registry, and the
   * context hands out that same registry on every call.
   */
  private final ScopeRegistry registry = new ScopeRegistry();
  private final TokenizationExecutionContext context = () -> registry;

  /** The nested store: counts its lookups. */
  public static class MapRepository implements TokenRepository {
    final Map<String, String> values = new ConcurrentHashMap<>();
    /**
     * This is a plain int and is not thread-safe. Reads in both directions count, so the cache
     * test can tell which reads reached this store.
     */
    int lookups;

    @Override
    public String putTokenValuePair(String token, String value, Map<String, Object> properties) {
      values.put(token, value);
      return token;
    }

    @Override
    public String getValueForToken(String token, Map<String, Object> properties) {
      lookups++;
      return values.get(token);
    }

    @Override
    public String getTokenForValue(String value, Map<String, Object> properties) {
      lookups++;
      // This is a linear scan. If two tokens hold equal values, which token comes back is not
      // fixed, and a miss gives null.
      return values.entrySet().stream().filter(e -> e.getValue().equals(value))
          .map(Map.Entry::getKey).findFirst().orElse(null);
    }
  }

  /** A cache in front of a {@link MapRepository}, storing values reversed. */
  public static class CachedRepository extends GenericCacheRepository {
    final MapRepository store;

    /**
     * The tests name this class in their properties. The private constructor keeps the store it
     * creates reachable for their assertions.
     */
    public CachedRepository() {
      this(new MapRepository());
    }

    private CachedRepository(MapRepository store) {
      super(new InMemoryCache(60), "cached", store, new ValueTransformer() {
        @Override
        public String transform(String value) {
          return new StringBuilder(value).reverse().toString();
        }

        @Override
        public String restore(String storedValue) {
          // Reversing is its own inverse, so restore is simply transform again: "abc" is stored as
          // "cba" and reversed back.
          return transform(storedValue);
        }
      });
      this.store = store;
    }
  }

  public static class Unstored extends NoopRepository {
    public Unstored() {
      super("unstored");
    }
  }

  @Test
  void nullMaskGeneratorMasksToNull() {
    Tokenization tokenization = tokenization(Map.of("tokenization.provider.name", "mask",
        "mask.provider.class", "MaskingTokenProvider"));

    assertTrue(tokenization.getToken(new Value("secret"), Map.of("generator.class", "NullMaskGenerator"), context).isNull());
  }

  @Test
  void defaultTokenProviderTokensComeBackThroughTheCachedRepository() {
    Tokenization tokenization = tokenization(Map.of("tokenization.provider.name", "vault",
        "vault.provider.class", "DefaultTokenProvider",
        "vault.repository.name", "cached", "cached.repository.class", CachedRepository.class.getName()));
    CachedRepository repository = (CachedRepository) tokenization.getTokenProvider().getTokenRepository();
    // Each key is a token format and each value a pattern its token must match. The last format is
    // a literal pattern used as both.
    Map<String, String> formats = Map.of("[UUID]", "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}",
        "[FirstName]", "\\S.*", "[CreditCard:type=VISA]", "4[0-9-]{12,}", "[0-9]{4}-[A-Z]{2}", "[0-9]{4}-[A-Z]{2}");

    formats.forEach((format, pattern) -> {
      String value = "value for " + format;
      Object token = tokenization.getFormattedToken(new Value(value), format, Map.of(), context).getValue();
      assertTrue(((String) token).matches(pattern), (String) token);
      // The same value must give the same token again.
      assertEquals(token, tokenization.getFormattedToken(new Value(value), format, Map.of(), context).getValue());
      // The nested store holds the reversed value, so the transformer runs before it: "value for
      // [UUID]" sits as "]DIUU[ rof eulav".
      assertEquals(new StringBuilder(value).reverse().toString(), repository.store.values.get(token));
      assertEquals(value, tokenization.getValue(new Value(token), Map.of(), context).getValue());
    });
    // one nested lookup per new value, every later lookup is served by the cache
    assertEquals(formats.size(), repository.store.lookups);
  }

  @Test
  void unconfiguredProviderAndUnstoredTokens() {
    // A provider name with no matching class property builds nothing.
    assertNull(tokenization(Map.of("tokenization.provider.name", "ghost")));

    Tokenization tokenization = tokenization(Map.of("tokenization.provider.name", "plain",
        "plain.provider.class", "DefaultTokenProvider",
        "plain.repository.name", "none", "none.repository.class", Unstored.class.getName()));
    String token = tokenize(tokenization, "value", Map.of());

    assertNotNull(token);
    assertNotEquals("value", token);
    // The unstored repository keeps no pair, so the token resolves to a null value.
    assertTrue(tokenization.getValue(new Value(token), Map.of(), context).isNull());
  }

  private static Tokenization tokenization(Map<String, Object> properties) {
    return TokenizationBuilder.newBuilder().withProperties(properties).build();
  }

  private String tokenize(Tokenization tokenization, String value, Map<String, Object> rule) {
    return (String) tokenization.getToken(new Value(value), rule, context).getValue();
  }

  @Test
  void defaultTokensOfCollidingValuesStayApart() {
    Tokenization tokenization = tokenization(Map.of("tokenization.provider.name", "vault",
        "vault.provider.class", "DefaultTokenProvider",
        "vault.repository.name", "cached", "cached.repository.class", CachedRepository.class.getName()));
    // "Aa" and "BB" share a String hash code
    String first = tokenize(tokenization, "Aa", Map.of());
    String second = tokenize(tokenization, "BB", Map.of());

    // If the token followed the hash code alone these two would collide. Each must also resolve
    // back to its own value.
    assertNotEquals(first, second);
    assertEquals("Aa", tokenization.getValue(new Value(first), Map.of(), context).getValue());
    assertEquals("BB", tokenization.getValue(new Value(second), Map.of(), context).getValue());
  }

  @Test
  void builderWithRepositoryAndNoGenerators() {
    MapRepository repository = new MapRepository();
    // Only a prefix and a repository are set, with no generators. The pair is stored against the
    // raw value, as this store transforms nothing.
    TokenProvider provider = new DefaultTokenProviderBuilder().withPrefix("given").withRepository(repository).build();
    Object token = provider.getToken(new Value("value"), Map.of(), context).getValue();

    assertEquals("value", repository.values.get(token));
  }

  @Test
  void valuesAreOfTheirSupertypes() {
    Value number = new Value(5);

    assertTrue(number.isType(Number.class));
    // The 5 boxes to an Integer, and the cast value must equal it; a Long 5 would not.
    assertEquals(5, number.cast(Number.class));
  }

  @Test
  void failingNestedRepositoryIsNotReportedAsMissing() {
    MapRepository failing = new MapRepository() {
      @Override
      public String getValueForToken(String token, Map<String, Object> properties) {
        throw new IllegalStateException("store unavailable");
      }

      @Override
      public String getTokenForValue(String value, Map<String, Object> properties) {
        throw new IllegalStateException("store unavailable");
      }
    };
    // The empty body only makes an instance, and no transformer is given.
    TokenRepository repository = new GenericCacheRepository(new InMemoryCache(60), "failing", failing) { };

    // The store's exception must come through, not a null that would read as an unknown token or
    // value.
    assertThrows(IllegalStateException.class, () -> repository.getValueForToken("token", Map.of()));
    assertThrows(IllegalStateException.class, () -> repository.getTokenForValue("value", Map.of()));
  }
}
