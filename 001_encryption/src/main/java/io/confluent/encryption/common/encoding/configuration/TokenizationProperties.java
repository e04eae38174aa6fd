/*
 * Holds tokenization settings parsed from a raw properties map. The pattern and custom map are
 * read once at construction. The authorizer is created lazily from the whole map on first request
 * and reused for later contexts.
 */
package io.confluent.encryption.common.encoding.configuration;

import io.confluent.encryption.common.authorizer.Authorizer;
import io.confluent.encryption.common.authorizer.AuthorizerProvider;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import java.util.HashMap;
import java.util.Map;

public class TokenizationProperties {

  private final TokenizationConfiguration tokenizationConfiguration;
  private final Map<String, Object> customProperties;
  private final Map<String, Object> properties;
  private Authorizer authorizer;

  public String getPattern(EncodingExecutionContext executionContext) {
    return this.tokenizationConfiguration.getPattern(executionContext);
  }

  /**
   * There is no prefix here, so the authorizer always comes from the unprefixed lookup; the first
   * context passed decides it.
   */
  public Authorizer getAuthorizer(EncodingExecutionContext executionContext) {
    if (this.authorizer == null) {
      this.authorizer =
          AuthorizerProvider.getAuthorizer(properties, executionContext);
    }
    return this.authorizer;
  }

  /**
   * The pattern comes from the pattern key and is null when unset.
   */
  public TokenizationProperties(Map<String, Object> properties) {
    this.properties = properties;
    TokenizationPropertiesCfg tokenizationPropertiesCfg
        = new TokenizationPropertiesCfg(properties);
    this.customProperties = tokenizationPropertiesCfg.getCustomProperties();
    this.tokenizationConfiguration = new StaticTokenizationConfiguration(
        tokenizationPropertiesCfg.getTokenPattern());
  }

  public Map<String, Object> getProperties() {
    return this.properties;
  }

  /**
   * When no custom map is configured, a new empty HashMap is returned on each call, so entries put
   * into it are not kept.
   */
  public Map<String, Object> getCustomProperties() {
    if (this.customProperties == null) {
      return new HashMap<>();
    } else {
      return this.customProperties;
    }
  }
}
