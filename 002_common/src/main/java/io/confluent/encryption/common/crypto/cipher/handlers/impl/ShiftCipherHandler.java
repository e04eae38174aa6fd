/*
 * Handler that binds a ShiftCipher to cipher properties and routes encrypt and decrypt through
 * ShiftCipherUtils with the cipher's shift; the properties go to the base class and are not read
 * here.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

public class ShiftCipherHandler extends AbstractCipherHandler {

    public ShiftCipherHandler(ShiftCipher cipher, CipherProperties defaultCipherProperties) {
        super(cipher, defaultCipherProperties);
    }

    protected ShiftCipherHandler(ShiftCipher cipher) {
        super(cipher);
    }

    @Override
    public ShiftCipher getCipher() {
        // The cast relies on both constructors taking only a ShiftCipher.
        return (ShiftCipher) super.getCipher();
    }

    @Override
    public byte[] encrypt(byte[] data) {
        return ShiftCipherUtils.encrypt(data, getCipher().getShift());
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return ShiftCipherUtils.decrypt(data, getCipher().getShift());
    }
}
