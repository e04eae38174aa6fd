/*
 * Recovers the data-key cipher for decoding from the headers that key wrapping wrote. For each
 * master-key name in a comma-separated list it builds the "/master/data" header suffix, tries the
 * cipher cache by the stored key ID, and otherwise finds the wrapped-key header, decrypts it with
 * the master handler, rebuilds the data cipher with any stored properties and caches it.
 * forceUnwrapping is instance state: discardUnwrappedKey sets it so the next unwrap bypasses the
 * cache. If no master name leads to a wrapped-key header, KeyNotFoundException is thrown.
 */
package io.confluent.encryption.common.encoding.crypto.processor.wrapping;

import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.CipherFactory;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.configuration.CipherConfiguration;
import io.confluent.encryption.common.exceptions.DecodingRuntimeException;
import io.confluent.encryption.common.exceptions.KeyNotFoundException;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.InvalidPropertiesFormatException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyUnwrapping {

  private static final Logger log = LoggerFactory.getLogger(KeyUnwrapping.class);

  // The data is being encrypted with the WRONG actual data key; We need to unwrap it
  // Master Keys can be an incremental String list; i.e. "v2, v1, v0".
  private boolean forceUnwrapping = false;

  public Cipher unwrap(
      final CipherConfiguration dataCipherCfg,
      final CipherConfiguration masterCipherCfg,
      final EncodingExecutionContext executionContext
  ) {
    String dataCipherName = dataCipherCfg.getCipherName(executionContext);

    // Master names are tried in list order, so "v2, v1, v0" tries v2 first; the first name whose
    // wrapped-key header exists is used and the rest are not looked at.
    for (String masterCipherName : split(masterCipherCfg.getCipherName(executionContext))) {
      String suffix = KeyWrappingUtils.buildWrappingSuffix(dataCipherName, masterCipherName);

      Headers headers = executionContext.getHeaders();
      boolean forKey = executionContext.isForKey();

      // Try to find the corresponding key ID
      String cipherID = HeadersUtils.findStringBySuffix(headers, suffix + KeyWrapping.ID, forKey);

      // Try to find the corresponding key in cache
      if (!forceUnwrapping && StringUtils.isNotEmpty(cipherID)) {
        try {
          Cipher cipher = executionContext.getCachedCipher(cipherID, dataCipherCfg);
          // A cached cipher is reused only when its ID equals the ID from the header; on a
          // mismatch or a missing key, the code falls through to unwrapping from the header.
          if (cipher != null && cipherID.equals(cipher.getID())) {
            return cipher;
          }
        } catch (KeyNotFoundException e) {
          // pass through
        }
      }

      // The wrapped-key header's key ends in exactly "/master/data", so the "/ID" and
      // "/PROPERTIES" headers, whose keys end differently, are not matched here; with no match
      // this master name is skipped.
      Header header = HeadersUtils.findHeaderBySuffix(headers, suffix, forKey);
      if (header == null) {
        continue;
      }

      // Cleared only once a wrapped-key header is found, so the cache bypass requested by
      // discardUnwrappedKey lasts until a key is actually unwrapped.
      forceUnwrapping = false;

      KeyWrappingUtils.WrappingProperties properties;
      try {
        properties = KeyWrappingUtils.WrappingProperties.fromHeader(header, executionContext);
      } catch (InvalidPropertiesFormatException e) {
        String msg = "Error getting wrapping properties.";
        log.error(msg, e);
        throw new DecodingRuntimeException(msg, e);
      }

      // Try unwrapping.
      CipherHandler masterCipherHandler = executionContext.getHandler(properties.getMasterCipherName(), masterCipherCfg);
      log.debug("Unwrapping data key '{}:{}' with master key '{}' version '{}'", dataCipherName, cipherID, masterCipherName,
          masterCipherHandler.getCipher().getVersion()
      );
      byte[] encryptedKey = header.value();
      // The header value is the data key encrypted by the master handler; decrypting it gives the
      // raw key bytes, which CipherFactory turns into a cipher of the type parsed from the header
      // key.
      byte[] decryptedKey = executionContext.decrypt(encryptedKey, masterCipherHandler);
      Cipher dataCipher = CipherFactory.getCipher(dataCipherName, decryptedKey, properties.getDataCipherType());
      Objects.requireNonNull(dataCipher, "Cipher should not be null.");
      // Attaching the header ID lets a later unwrap with the same ID pass the ID check against the
      // cached cipher.
      dataCipher.setID(cipherID);

      // Restore CipherProperties if any
      Header headerForProperties =
          HeadersUtils.findHeaderBySuffix(headers, suffix + KeyWrapping.PROPERTIES, forKey);
      if (headerForProperties != null) {
        CipherProperties cipherProperties = new CipherProperties(new String(headerForProperties.value()));
        dataCipher.setDefaultCipherProperties(cipherProperties);
      }

      return executionContext.putCachedCipher(dataCipher, dataCipherCfg);
    }

    // Unable to unwrap key!
    String msg = io.confluent.encryption.common.utils.StringUtils.msg(
        "No data key found with name '{}' using master key '{}'.", new Object[]{dataCipherName,
        masterCipherCfg.getCipherName(executionContext)});
    log.error(msg);
    throw new KeyNotFoundException(dataCipherName, msg);
  }

  public void discardUnwrappedKey() {
    forceUnwrapping = true;
  }

  /**
   * A null name yields an empty list, so the loop is skipped and KeyNotFoundException is thrown;
   * entries are trimmed and blanks dropped, e.g. " v1,,v0 " gives v1 then v0.
   */
  private static Iterable<String> split(String text) {
    if (text == null) {
      return Collections.emptyList();
    }
    return () -> Arrays.stream(text.split(","))
        .map(String::trim)
        .filter(name -> !name.isEmpty())
        .iterator();
  }
}
