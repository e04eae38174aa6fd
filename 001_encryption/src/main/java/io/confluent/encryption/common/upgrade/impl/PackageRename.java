/*
 * Rewrites string values that start with oldName, replacing every regex match of oldName with
 * newName and keeping the key; non-string values and other prefixes give null, which UpgradeImpl
 * treats as no change.
 */
package io.confluent.encryption.common.upgrade.impl;

import io.confluent.encryption.common.upgrade.UpgradeAction;
import io.confluent.encryption.common.upgrade.UpgradedValue;

public class PackageRename implements UpgradeAction {

    private final String oldName;
    private final String newName;

    public PackageRename(String oldName, String newName) {
        this.oldName = oldName;
        this.newName = newName;
    }

    @Override
    public UpgradedValue execute(String key, Object value) {
        if (value instanceof String && ((String) value).startsWith(oldName)) {
            return new UpgradedValueImpl(key, key, value, ((String) value).replaceAll(oldName, newName));
        }
        return null;
    }
}
