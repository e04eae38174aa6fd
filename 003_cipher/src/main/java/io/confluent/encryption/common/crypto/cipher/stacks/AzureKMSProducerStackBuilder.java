/*
 * Creates an AzureKMSProducerStack, using the inherited getPrefix value as its name and
 * getProperties as its properties.
 */
package io.confluent.encryption.common.crypto.cipher.stacks;

import io.confluent.encryption.common.crypto.cipher.StackCfg;
import io.confluent.encryption.common.crypto.cipher.impl.stacks.AbstractStackBuilder;

public class AzureKMSProducerStackBuilder
        extends AbstractStackBuilder<AzureKMSProducerStack, AzureKMSProducerStackBuilder, StackCfg> {

    @Override
    protected AzureKMSProducerStack getStack() {
        return new AzureKMSProducerStack(getPrefix(), getProperties());
    }

}
