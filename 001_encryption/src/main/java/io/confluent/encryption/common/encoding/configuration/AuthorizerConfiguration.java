/*
 * Contract for supplying an authorizer class together with the authorization pattern it applies.
 */
package io.confluent.encryption.common.encoding.configuration;

import io.confluent.encryption.common.authorizer.Authorizer;

public interface AuthorizerConfiguration {

  public Class<Authorizer> getAuthorizerClass();

  public String getAuthorizationPattern();
}
