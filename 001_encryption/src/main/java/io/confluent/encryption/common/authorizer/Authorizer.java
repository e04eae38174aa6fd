package io.confluent.encryption.common.authorizer;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;

/**
 * Decides whether a value (a whole payload, or the named field) may be secured or unsecured.
 * When it answers false, the value is passed on unchanged.
 */
public interface Authorizer {

  enum Operations {
    /** Encryption or tokenization. */
    Encoding,
    /** Decryption or detokenization. */
    Decoding
  }

  /**
   * @param executionContext the execution context at serialization or deserialization time
   * @param operation the operation to be performed
   * @param fieldName the field to be operated on, null for a whole payload
   * @return true if the operation is allowed, false if the operation is denied
   */
  boolean isAuthorized(EncodingExecutionContext executionContext, Operations operation, String fieldName);
}
