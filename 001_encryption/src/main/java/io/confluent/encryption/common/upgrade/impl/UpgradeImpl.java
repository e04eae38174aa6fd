/*
 * Applies a table of regex-keyed upgrade actions to every entry of a configuration map and
 * collects the results into a new map, leaving the input unchanged. A matching pattern runs its
 * actions in list order, each seeing the key and value left by the one before. Map values are
 * upgraded recursively with the same table; an empty input gives an empty map.
 */
package io.confluent.encryption.common.upgrade.impl;

import io.confluent.encryption.common.upgrade.Upgrade;
import io.confluent.encryption.common.upgrade.UpgradeAction;
import io.confluent.encryption.common.upgrade.UpgradedValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpgradeImpl implements Upgrade {
    
    private final Map<String, List<UpgradeAction>> actions;

    public UpgradeImpl(Map<String, List<UpgradeAction>> actions) {
        this.actions = actions;
    }

    @Override
    public Map<String, ?> doUpgrade(Map<String, ?> conf) {
        
        final Map<String, Object> upgradedConf = new HashMap<>();

        conf.forEach(
            (k, v) -> {

                String currentKey = k;
                Object currentValue = v;

                // Patterns are tested against the key as already renamed, so a rename can make
                // later patterns match or stop matching.
                for (String key : actions.keySet()) {
                    if (currentKey.matches(key)) {

                        final List<UpgradeAction> allActions = actions.get(key);

                        for (UpgradeAction action : allActions) {
                            final UpgradedValue upgradedValue = action.execute(currentKey, currentValue);
                            if (upgradedValue != null) {
                                currentKey = upgradedValue.getKey();
                                currentValue = upgradedValue.getValue();
                            }
                        }
                    }
                }
                if (currentValue instanceof Map) {
                    currentValue = doUpgrade((Map) currentValue);
                }

                // If two entries end up with the same key, the one put last overwrites the other.
                upgradedConf.put(currentKey, currentValue);
            }
        );
        
        return upgradedConf;
    }
}
