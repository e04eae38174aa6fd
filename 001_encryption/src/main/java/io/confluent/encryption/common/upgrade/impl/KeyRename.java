/*
 * Renames keys by regex: execute replaces every match of oldName in the key with newName and keeps
 * the value, so it always returns a result, even when nothing in the key matched.
 */
package io.confluent.encryption.common.upgrade.impl;

import io.confluent.encryption.common.upgrade.UpgradeAction;
import io.confluent.encryption.common.upgrade.UpgradedValue;

public class KeyRename implements UpgradeAction {

    private final String oldName;
    private final String newName;

    public KeyRename(String oldName, String newName) {
        this.oldName = oldName;
        this.newName = newName;
    }

    @Override
    public UpgradedValue execute(String key, Object value) {
        final String newKey = key.replaceAll(oldName, newName);
        return new UpgradedValueImpl(key, newKey, value, value);
    }
}
