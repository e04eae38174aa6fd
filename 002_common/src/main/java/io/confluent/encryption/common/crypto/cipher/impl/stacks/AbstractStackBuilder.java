/*
 * Base for stack builders: build returns whatever the subclass's getStack creates, and TC ties
 * each builder to a Kafka AbstractConfig type.
 */
package io.confluent.encryption.common.crypto.cipher.impl.stacks;

import io.confluent.encryption.common.configuration.AbstractBuilder;
import io.confluent.encryption.common.crypto.cipher.Stack;

import org.apache.kafka.common.config.AbstractConfig;

public abstract class AbstractStackBuilder<T extends Stack,
        TB extends AbstractStackBuilder<T, TB, TC>,
        TC extends AbstractConfig>
        extends AbstractBuilder<T, TB> {

    @Override
    public T build() {
        return getStack();
    }

    /**
     * Called once for every build() call.
     */
    protected abstract T getStack();
}
