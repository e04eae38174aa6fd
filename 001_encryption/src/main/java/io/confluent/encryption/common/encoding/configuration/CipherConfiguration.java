/*
 * Contract for resolving a cipher name, cipher properties and provider name, each for a given
 * encoding execution context, plus a validity check to test before use.
 */
package io.confluent.encryption.common.encoding.configuration;

import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

public interface CipherConfiguration  {

  public boolean isValid();

  String getCipherName(EncodingExecutionContext executionContext);

  CipherProperties getCipherProperties(EncodingExecutionContext executionContext);

  String getProviderName(EncodingExecutionContext executionContext);

}
