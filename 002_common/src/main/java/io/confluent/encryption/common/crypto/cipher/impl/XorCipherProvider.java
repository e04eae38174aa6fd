/*
 * Supplies XOR ciphers by name. The provider name and the default cipher name and properties are
 * passed to AbstractCipherProvider, and each lookup creates an XorCipher.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.Builder;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.crypto.cipher.handlers.impl.XorCipher;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;

@Builder(XorCipherProviderBuilder.class)
public class XorCipherProvider extends AbstractCipherProvider {

  public XorCipherProvider(String providerName, String defaultCipherName, CipherProperties defaultCipherProperties) {
    super(providerName, defaultCipherName, defaultCipherProperties);
  }

  @Override
  public XorCipher getCipher(String cipherName) throws KeyNotFoundException {
    // Nothing is cached or looked up here, so every call returns a new XorCipher built only from
    // the requested name.
    return new XorCipher(cipherName);
  }

}
