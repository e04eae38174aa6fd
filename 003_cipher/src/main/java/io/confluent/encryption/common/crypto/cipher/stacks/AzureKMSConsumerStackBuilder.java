/*
 * Creates an AzureKMSConsumerStack, using the inherited getPrefix value as its name and
 * getProperties as its properties.
 */
package io.confluent.encryption.common.crypto.cipher.stacks;

import io.confluent.encryption.common.crypto.cipher.StackCfg;
import io.confluent.encryption.common.crypto.cipher.impl.stacks.AbstractStackBuilder;

public class AzureKMSConsumerStackBuilder
        extends AbstractStackBuilder<AzureKMSConsumerStack, AzureKMSConsumerStackBuilder, StackCfg> {

    @Override
    protected AzureKMSConsumerStack getStack() {
        return new AzureKMSConsumerStack(getPrefix(), getProperties());
    }

}
