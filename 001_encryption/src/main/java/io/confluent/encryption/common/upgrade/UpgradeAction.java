/*
 * One rewrite step applied to a single configuration key and value.
 */
package io.confluent.encryption.common.upgrade;

public interface UpgradeAction {

    UpgradedValue execute(String key, Object value);
}
