/*
 * Cipher registered with the Hash type whose key name is parsed as an integer mask; its handlers
 * sign and verify with that mask, and copy() rebuilds from the name so the mask is parsed again.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

public class XorCipher extends AbstractCipher {

    private final int mask;

    public XorCipher(String name){
        super(name, EncryptionCfgKeys.CIPHER_TYPES.Hash, null);
        try {
            // A non-numeric name such as "key" makes construction fail with
            // IllegalArgumentException instead of leaving the mask unset.
            this.mask = Integer.parseInt(name);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Provided key value is not integer");
        }
    }

    public int getMask() {
        return this.mask;
    }

    @Override
    protected CipherHandler doGetHandler(CipherProperties cipherProperties) {
        return new XorCipherHandler(this, cipherProperties);
    }

    @Override
    public XorCipher copy() {
        return new XorCipher(getName());
    }
}
