/*
 * Symmetric cipher whose key name doubles as an integer shift; each handler it creates reads that
 * shift on every encrypt and decrypt, and copy() rebuilds from the name so the shift is parsed
 * again.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

public class ShiftCipher extends AbstractCipher {

    private final int shift;

    public ShiftCipher(String name) {
        super(name, EncryptionCfgKeys.CIPHER_TYPES.SymmetricKey, null);
        try {
            // A name of "3" gives shift 3; a non-numeric or out-of-int-range name is rethrown as
            // IllegalArgumentException, so no instance exists without a parsed shift.
            this.shift = Integer.parseInt(name);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Provided key value is not integer");
        }
    }

    public int getShift() {
        return this.shift;
    }

    @Override
    protected CipherHandler doGetHandler(CipherProperties cipherProperties) {
        return new ShiftCipherHandler(this, cipherProperties);
    }

    @Override
    public ShiftCipher copy() {
        return new ShiftCipher(getName());
    }
}
