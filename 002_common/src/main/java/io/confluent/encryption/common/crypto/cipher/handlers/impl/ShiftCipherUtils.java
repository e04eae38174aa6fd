/*
 * Encrypts by adding a fixed shift to every byte and decrypts by subtracting it. Both return a new
 * array.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

/**
 * A toy cipher: each byte shifted by a fixed amount.
 */
public class ShiftCipherUtils {

    public static byte[] encrypt(byte[] data, int shift) {
        return shift(data, shift);
    }

    public static byte[] decrypt(byte[] data, int shift) {
        return shift(data, -shift);
    }

    private static byte[] shift(byte[] data, int shift) {
        byte[] shifted = new byte[data.length];
        for (int idx = 0; idx < data.length; idx++) {
            // Byte arithmetic wraps modulo 256: 127 shifted by 1 gives -128, and shifting back
            // gives 127 again.
            shifted[idx] = (byte) (data[idx] + shift);
        }
        return shifted;
    }
}
