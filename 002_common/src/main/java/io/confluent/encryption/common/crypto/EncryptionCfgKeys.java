/*
 * Holds the key patterns for naming and loading cipher providers, where %s takes a prefix,
 * together with the kinds of cipher a key can be.
 */
package io.confluent.encryption.common.crypto;

public interface EncryptionCfgKeys {
    String PROVIDER_CFG_KEY = "%s.provider.name";
    String PROVIDER_CLASS = "%s.provider.class";

    enum CIPHER_TYPES {
        SymmetricKey,
        PublicKey,
        PrivateKey,
        EncryptedPrivateKey,
        KeyPair,
        Hash;

        /**
         * Returns the type of the given name, ignoring case.
         *
         * @throws IllegalArgumentException for an unknown name
         */
        public static CIPHER_TYPES fromString(String text) {
            // A case-insensitive scan, so "symmetrickey" gives SymmetricKey; a null text matches
            // nothing and throws.
            for (CIPHER_TYPES type : values()) {
                if (type.name().equalsIgnoreCase(text)) {
                    return type;
                }
            }
            throw new IllegalArgumentException(String.format("Unknown cipher type '%s'.", text));
        }
    }
}
