/*
 * Holds an upgraded key and value in final fields, and its constructor logs the old and new pair
 * at info level; because KeyRename builds one even when its key is unchanged, such steps are
 * logged too.
 */
package io.confluent.encryption.common.upgrade.impl;

import io.confluent.encryption.common.upgrade.UpgradedValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradedValueImpl implements UpgradedValue {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradedValueImpl.class);

    private final String key;
    private final Object value;

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public UpgradedValueImpl(String oldKey, String key, Object oldValue, Object value) {
        this.key = key;
        this.value = value;

        LOGGER.info(
            "Upgraded '{}:{}' to '{}:{}'",
            oldKey, oldValue, key, value
        );

    }
}
