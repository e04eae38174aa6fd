/*
 * Stores the data key in record headers once for each master cipher handler of the wrapping
 * configuration. For each handler it builds the "type/master/data" header name and, only when that
 * header is absent, writes the data key encrypted by that master. It also writes a "/PROPERTIES"
 * header with the data cipher's default properties, if there are any, and an "/ID" header when the
 * master enables it. KeyUnwrapping reads these headers back. Encrypted bytes can be kept in the
 * data cipher's user data, which avoids encrypting again for the same master.
 */
package io.confluent.encryption.common.encoding.crypto.processor.wrapping;

import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.configuration.CipherConfiguration;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyWrapping {

  private static final Logger LOGGER = LoggerFactory.getLogger(KeyWrapping.class);

  public static String PROPERTIES = "/PROPERTIES";
  public static String ID = "/ID";

  public KeyWrapping() {
  }

  public void wrapKey(
      final CipherConfiguration dataCipherCfg,
      final CipherConfiguration wrappingCfg,
      final EncodingExecutionContext executionContext
  ) {
    Cipher dataCipher = executionContext.getCipher(dataCipherCfg);
    for (CipherHandler masterCipherHandler : executionContext.getHandlers(wrappingCfg)) {
      CipherProperties masterCipherProperties = masterCipherHandler.getProperties();

      String wrappingHandlerName = KeyWrappingUtils.buildWrappingName(dataCipher, masterCipherHandler);

      Headers headers = executionContext.getHeaders();
      boolean forKey = executionContext.isForKey();

      // An existing header for this data/master pair is left untouched, so repeated calls on the
      // same headers write nothing new for that master.
      if (!HeadersUtils.contains(headers, wrappingHandlerName, forKey)) {
        Cipher masterCipher = masterCipherHandler.getCipher();
        // The user-data key holds both the master name and its version, so a new master version
        // misses and the data key is encrypted again under it.
        String userDataKey = String.format("W_%s:%s", masterCipher.getName(), masterCipher.getVersion());
        byte[] encrypted = (byte[]) dataCipher.getUserData(userDataKey);

        if (encrypted == null) {
          LOGGER.debug("Wrapping data key '{}' with master key '{}' version '{}'.",
              dataCipher.getName(),
              masterCipher.getName(),
              masterCipher.getVersion());
          encrypted = executionContext.encrypt(dataCipher.getData(), masterCipherHandler);
          // Encrypted bytes are kept on the data cipher only when the master's properties enable
          // caching; otherwise the next call encrypts again.
          if (masterCipherProperties.isCacheEnabled()) {
            dataCipher.setUserData(userDataKey, encrypted);
          }
        } else {
          LOGGER.debug("No wrapping necessary, key '{}' already wrapped with master key '{}'.",
              dataCipher.getName(), masterCipher.getName());
        }

        HeadersUtils.set(headers, wrappingHandlerName, encrypted, forKey);

        // Store CipherProperties if any
        CipherProperties properties = dataCipher.getDefaultCipherProperties();
        if (properties != null && !properties.isEmpty()) {
          HeadersUtils.set(headers,
              wrappingHandlerName + PROPERTIES,
              properties.toString().getBytes(),
              forKey);
        }

        if (masterCipherProperties.isStoreIdEnabled()) {
          // The ID header is what KeyUnwrapping uses to look up the data cipher in the cache and
          // to check the cached cipher's ID.
          HeadersUtils.setStringIfMissing(headers, wrappingHandlerName + ID, forKey, dataCipher::getID);
        }
      }
    }
  }
}
