/*
 * Result of one upgrade step: the new key and value.
 */
package io.confluent.encryption.common.upgrade;

public interface UpgradedValue {

    String getKey();

    Object getValue();


}
