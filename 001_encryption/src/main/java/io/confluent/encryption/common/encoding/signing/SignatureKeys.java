/*
 * Header name under which signing stores signatures and verification reads them.
 */
package io.confluent.encryption.common.encoding.signing;

public interface SignatureKeys {

  String SIGNATURE_KEY = "signature";
}
