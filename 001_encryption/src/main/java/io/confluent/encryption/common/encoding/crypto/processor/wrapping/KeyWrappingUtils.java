/*
 * Builds and parses the header names that tie a wrapped data key to its master cipher.
 * buildWrappingName gives "type/master/data" for the wrapping side, and buildWrappingSuffix gives
 * the "/master/data" tail that the unwrapping side matches against header keys. WrappingProperties
 * splits a header key back into data cipher type, master name and data cipher name.
 */
package io.confluent.encryption.common.encoding.crypto.processor.wrapping;

import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.InvalidPropertiesFormatException;

import org.apache.kafka.common.header.Header;

public class KeyWrappingUtils {

  public static class WrappingProperties {
    private final String masterCipherName;
    private final String dataCipherName;
    private final EncryptionCfgKeys.CIPHER_TYPES dataCipherType;

    public String getMasterCipherName() {
      return masterCipherName;
    }

    public String getDataCipherName() {
      return dataCipherName;
    }

    public EncryptionCfgKeys.CIPHER_TYPES getDataCipherType() {
      return dataCipherType;
    }

    public WrappingProperties(String wrappingProperties) throws InvalidPropertiesFormatException {
      if (wrappingProperties == null) {
        throw new NullPointerException("Wrapping properties should not be null.");
      }

      int firstIndex = wrappingProperties.indexOf("/");
      int lastIndex = wrappingProperties.lastIndexOf("/");
      // Needs two distinct slashes, with the first one not at position 0: for "T/m/d", firstIndex
      // is 1 and lastIndex is 3, so it is accepted, while "/m/d" and "T/d" are rejected.
      if (firstIndex <= 0 || lastIndex <= 0 || lastIndex <= firstIndex) {
        throw new InvalidPropertiesFormatException("Wrapping properties should be: " +
            "[Key Type]/[Wrapping Cipher Name]/[Cipher Name]");
      }

      this.dataCipherType =
          EncryptionCfgKeys.CIPHER_TYPES.fromString(wrappingProperties.substring(0, firstIndex));
      // The master name is everything between the first and the last slash, so it can contain
      // slashes while the type and data names cannot: "T/a/b/d" gives master "a/b" and data "d".
      this.masterCipherName = wrappingProperties.substring(firstIndex + 1, lastIndex);
      this.dataCipherName = wrappingProperties.substring(lastIndex + 1);
    }

    public static WrappingProperties fromHeader(
        Header header,
        EncodingExecutionContext executionContext
    ) throws InvalidPropertiesFormatException {
      // The header key is passed through HeadersUtils.removePrefix with the key/value flag before
      // parsing, so that the text starts with the cipher type.
      return new WrappingProperties(
          HeadersUtils.removePrefix(
              header.key(), executionContext.isForKey()));
    }
  }

  public static String buildWrappingName(
      final Cipher encryptionCipher, final CipherHandler masterCipherHandler
  ) {
    return String.format("%s/%s/%s", encryptionCipher.getType(),
        masterCipherHandler.getCipher().getName(),
        encryptionCipher.getName()
    );
  }

  public static String buildWrappingSuffix(String dataCipherName, String masterCipherName) {
    return String.format("/%s/%s", masterCipherName, dataCipherName);
  }
}
