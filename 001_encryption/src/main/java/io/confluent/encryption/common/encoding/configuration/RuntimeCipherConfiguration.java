/*
 * Cipher configuration that holds no values of its own and forwards each lookup, with the caller's
 * execution context, to a runtime provider, so results can differ from one context to the next.
 */
package io.confluent.encryption.common.encoding.configuration;

import io.confluent.encryption.common.configuration.Alias;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.serializers.RuntimeCipherConfigProvider;

@Alias("RuntimeCipherConfiguration")
public class RuntimeCipherConfiguration implements CipherConfiguration {

  private final RuntimeCipherConfigProvider runtimeCipherConfigProvider;

  /**
   * Always valid, because the provider answers at call time; the static variant instead requires a
   * cipher name.
   */
  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public String getCipherName(EncodingExecutionContext executionContext) {
    return this.runtimeCipherConfigProvider.getCipherName(executionContext);
  }

  /**
   * Cipher properties come from the provider's key properties for this context.
   */
  @Override
  public CipherProperties getCipherProperties(EncodingExecutionContext executionContext) {
    return this.runtimeCipherConfigProvider.getKeyProperties(executionContext);
  }

  @Override
  public String getProviderName(EncodingExecutionContext executionContext) {
    return this.runtimeCipherConfigProvider.getProviderName(executionContext);
  }

  public RuntimeCipherConfiguration(RuntimeCipherConfigProvider runtimeCipherConfigProvider) {
    this.runtimeCipherConfigProvider = runtimeCipherConfigProvider;
  }
}
