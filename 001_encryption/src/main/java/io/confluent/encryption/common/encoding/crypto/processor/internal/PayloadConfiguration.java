package io.confluent.encryption.common.encoding.crypto.processor.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.configuration.CipherConfiguration;
import io.confluent.encryption.common.encoding.configuration.StaticCipherConfiguration;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Payload of encrypted content with configuration of the DataCipher or the MasterCipher used for its encryption.
 * This is written as a JSON as header and it stores:<br>
 * 1. DataCipher: which is the name of the Cipher used to encrypt record and its properties.<br>
 * 2. MasterCipher: which is the name of the Cipher used to wrap DataCipher if one is being used and its
 * properties.<br>
 * <br>
 * The only functionality provided by this class is to serialize and deserialize this payload object as headers. These
 * headers are used to recreate its cipher configuration for decryption from the user inputted cipher configuration.
 */
public class PayloadConfiguration {

  /**
   * Allows executing a supplied action once Cipher configuration is resolved using the stored header, if it exists.
   */
  public static interface Execute<T> {
    /**
     * masterCipherConfiguration may be null when no wrapping cipher applies.
     */
    T execute(
        CipherConfiguration dataCipherConfiguration,
        CipherConfiguration masterCipherConfiguration);
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(PayloadConfiguration.class);
  /**
   * A single key is shared by fromHeader, toHeader and executeWithCipher; key and value payloads
   * are kept apart only by the isForKey flag passed to HeadersUtils.
   */
  public static final String PAYLOAD_HEADER_KEY = "payload";

  private String dataCipherName;
  private CipherProperties dataCipherProperties;
  private String masterCipherName;
  private CipherProperties masterCipherProperties;

  public String getDataCipherName() {
    return dataCipherName;
  }

  public void setDataCipherName(String dataCipherName) {
    this.dataCipherName = dataCipherName;
  }

  @JsonSerialize(using = CipherPropertiesJsonSerializer.class)
  public CipherProperties getDataCipherProperties() {
    return dataCipherProperties;
  }

  @JsonDeserialize(using = CipherPropertiesJsonDeserializer.class)
  public void setDataCipherProperties(CipherProperties dataCipherProperties) {
    this.dataCipherProperties = dataCipherProperties;
  }

  public String getMasterCipherName() {
    return masterCipherName;
  }

  public void setMasterCipherName(String masterCipherName) {
    this.masterCipherName = masterCipherName;
  }

  @JsonSerialize(using = CipherPropertiesJsonSerializer.class)
  public CipherProperties getMasterCipherProperties() {
    return masterCipherProperties;
  }

  @JsonDeserialize(using = CipherPropertiesJsonDeserializer.class)
  public void setMasterCipherProperties(CipherProperties masterCipherProperties) {
    this.masterCipherProperties = masterCipherProperties;
  }

  @JsonIgnore
  public CipherConfiguration getDataCipherConfiguration(String dataCipherProviderName) {
    // Always builds a configuration, even when the name read from the header is null; the caller
    // must cope with that.
    return new StaticCipherConfiguration(dataCipherName, dataCipherProperties, dataCipherProviderName);
  }

  @JsonIgnore
  public CipherConfiguration getMasterCipherConfiguration(String masterCipherProviderName) {
    // A null or empty master name means the data key was not wrapped, so null is returned instead
    // of a configuration.
    return StringUtils.isNotEmpty(masterCipherName)
        ? new StaticCipherConfiguration(masterCipherName, masterCipherProperties, masterCipherProviderName)
        : null;
  }

  /**
   * Needed for JSON how object should be initialized.
   */
  public PayloadConfiguration() {
  }

  /**
   * Captures the cipher names and properties in effect for this record so that decoding can
   * rebuild the same ciphers later, even if the configured ones have changed since.
   */
  public PayloadConfiguration(
      CipherConfiguration dataCipherConfiguration,
      CipherConfiguration masterCipherConfiguration,
      EncodingExecutionContext executionContext) {
    dataCipherName = dataCipherConfiguration.getCipherName(executionContext);
    dataCipherProperties = dataCipherConfiguration.getCipherProperties(executionContext);
    // A missing or invalid master configuration counts as no wrapping; both master fields stay
    // null, and getMasterCipherConfiguration later returns null.
    if (masterCipherConfiguration != null && masterCipherConfiguration.isValid()) {
      masterCipherName = masterCipherConfiguration.getCipherName(executionContext);
      masterCipherProperties = masterCipherConfiguration.getCipherProperties(executionContext);
    } else {
      masterCipherName = null;
      masterCipherProperties = null;
    }
  }

  /**
   * Returns null when the header is absent; a header that holds malformed JSON throws IOException
   * instead.
   */
  public static PayloadConfiguration fromHeader(Headers headers, boolean isForKey) throws IOException {
    byte[] jsonSerialized = HeadersUtils.get(headers, PAYLOAD_HEADER_KEY, isForKey);
    if (jsonSerialized == null) {
      return null;
    }
    return new ObjectMapper().readValue(jsonSerialized, PayloadConfiguration.class);
  }

  public void toHeader(Headers headers, boolean isForKey) throws JsonProcessingException {
    // Only the four name and property fields are written; the configuration getters are excluded
    // by @JsonIgnore.
    byte[] jsonSerialized = new ObjectMapper().writeValueAsBytes(this);
    HeadersUtils.set(headers, PAYLOAD_HEADER_KEY, jsonSerialized, isForKey);
  }

  /**
   * Executes action/callback once the cipher configuration of the payload is finally resolved.
   *
   * @param useHeaderToRetrieveCiphers if set, headers are used if they exist to get the cipher configurations from;
   *                                   otherwise current configuration is used
   * @param execute the action to be performed
   * @return the result of the execution of the action
   */
  public static <T> T executeWithCipher(
      boolean useHeaderToRetrieveCiphers,
      EncodingExecutionContext executionContext,
      CipherConfiguration dataCipherConfiguration,
      CipherConfiguration masterCipherConfiguration,
      Execute<T> execute) {

    // Names and properties come from the header, but provider names always come from the current
    // configuration. With no usable master configuration, a null provider name is passed.
    if (useHeaderToRetrieveCiphers) {
      try {
        byte[] jsonSerialized = HeadersUtils.get(executionContext.getHeaders(),
            PAYLOAD_HEADER_KEY, executionContext.isForKey());
        PayloadConfiguration payloadConfiguration;
        payloadConfiguration = jsonSerialized != null
            ? new ObjectMapper().readValue(jsonSerialized, PayloadConfiguration.class)
            : null;
        // A missing header or a parse failure both fall through to the configured ciphers below.
        // Only reading the header is covered by the catch; exceptions from execute propagate.
        if (payloadConfiguration != null) {
          return execute.execute(
              payloadConfiguration.getDataCipherConfiguration(
                  dataCipherConfiguration.getProviderName(executionContext)),
              payloadConfiguration.getMasterCipherConfiguration(
                  masterCipherConfiguration != null &&  masterCipherConfiguration.isValid()
                      ? masterCipherConfiguration.getProviderName(executionContext) : null));
        }
      } catch (IOException e) {
        LOGGER.error("Error getting cipher information from headers. " +
                "Falling back to default configured ciphers.",
            e);
      }
    }
    return execute.execute(dataCipherConfiguration, masterCipherConfiguration);
  }
}
