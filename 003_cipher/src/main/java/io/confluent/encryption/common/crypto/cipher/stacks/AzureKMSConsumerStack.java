/*
 * Consumer-side stack that uses AzureCipherProvider and is registered through the Builder
 * annotation under its alias. It differs from AzureKMSProducerStack only in the flag passed to
 * AbstractStack.
 */
package io.confluent.encryption.common.crypto.cipher.stacks;

import io.confluent.encryption.common.configuration.Builder;
import io.confluent.encryption.common.crypto.cipher.impl.AzureCipherProvider;
import io.confluent.encryption.common.crypto.cipher.impl.stacks.AbstractStack;

import java.util.Map;

@Builder(value = AzureKMSConsumerStackBuilder.class, Alias = "AzureKMSConsumerStack")
public class AzureKMSConsumerStack extends AbstractStack {

    public AzureKMSConsumerStack(String name, Map<String, ?> properties) {
        // Passes false as the flag, where the producer stack passes true.
        super(name, properties, false, AzureCipherProvider.class);
    }

}
