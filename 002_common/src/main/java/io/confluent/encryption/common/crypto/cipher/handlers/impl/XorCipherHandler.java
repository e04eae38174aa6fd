/*
 * Handler for an XorCipher that reports itself able to sign and verify and routes both to
 * XorCipherUtils with the cipher's mask; it does not override encrypt or decrypt.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;

public class XorCipherHandler extends AbstractCipherHandler {

    public XorCipherHandler(XorCipher cipher, CipherProperties defaultCipherProperties) {
        super(cipher, defaultCipherProperties);
    }

    protected XorCipherHandler(XorCipher cipher) {
        super(cipher);
    }

    @Override
    public XorCipher getCipher() {
        // The cast relies on both constructors taking only an XorCipher.
        return (XorCipher) super.getCipher();
    }

    @Override
    public boolean canSign() {
        return true;
    }

    @Override
    public byte[] sign(byte[] data) {
        return XorCipherUtils.sign(data, getCipher().getMask());
    }

    @Override
    public boolean canVerify() {
        return true;
    }

    @Override
    public boolean verify(byte[] signature, byte[] data) {
        // Passes the same mask that sign uses, so handlers built from equal key names produce and
        // check signatures with one mask.
        return XorCipherUtils.verify(signature, data, getCipher().getMask());
    }
}
