/*
 * Signs by XORing every byte with a one-byte mask and verifies by recomputing that signature.
 */
package io.confluent.encryption.common.crypto.cipher.handlers.impl;

import java.util.Arrays;

/**
 * A toy signature: each byte XORed with the mask.
 */
public class XorCipherUtils {

    public static byte[] sign(byte[] data, int mask) {
        byte[] signature = new byte[data.length];
        for (int idx = 0; idx < data.length; idx++) {
            // Only the low 8 bits of the mask count: 0x1FF acts as 0xFF.
            signature[idx] = (byte) (data[idx] ^ (byte) mask);
        }
        return signature;
    }

    public static boolean verify(byte[] signature, byte[] data, int mask) {
        // Arrays.equals also compares lengths, so a signature of another length fails.
        return Arrays.equals(signature, sign(data, mask));
    }
}
