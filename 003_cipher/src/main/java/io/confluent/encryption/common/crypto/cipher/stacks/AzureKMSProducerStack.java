/*
 * Producer-side stack that uses AzureCipherProvider and is registered through the Builder
 * annotation under its alias. It differs from AzureKMSConsumerStack only in the flag passed to
 * AbstractStack.
 */
package io.confluent.encryption.common.crypto.cipher.stacks;

import io.confluent.encryption.common.configuration.Builder;
import io.confluent.encryption.common.crypto.cipher.impl.AzureCipherProvider;
import io.confluent.encryption.common.crypto.cipher.impl.stacks.AbstractStack;

import java.util.Map;

@Builder(value = AzureKMSProducerStackBuilder.class, Alias = "AzureKMSProducerStack")
public class AzureKMSProducerStack extends AbstractStack {

    public AzureKMSProducerStack(String name, Map<String, ?> properties) {
        // Passes true as the flag, where the consumer stack passes false.
        super(name, properties, true, AzureCipherProvider.class);
    }

}
