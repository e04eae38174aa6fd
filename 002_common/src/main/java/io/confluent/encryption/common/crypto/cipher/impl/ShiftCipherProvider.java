/*
 * Supplies shift ciphers by name. The provider name and the default cipher name and properties are
 * passed to AbstractCipherProvider, and each lookup creates a ShiftCipher.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.Builder;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.crypto.cipher.handlers.impl.ShiftCipher;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;

@Builder(ShiftCipherProviderBuilder.class)
public class ShiftCipherProvider extends AbstractCipherProvider {

  public ShiftCipherProvider(String providerName, String defaultCipherName, CipherProperties defaultCipherProperties) {
    super(providerName, defaultCipherName, defaultCipherProperties);
  }

  @Override
  public ShiftCipher getCipher(String cipherName) throws KeyNotFoundException {
    // Nothing is cached or looked up here, so every call returns a new ShiftCipher built only from
    // the requested name.
    return new ShiftCipher(cipherName);
  }

}
