/*
 * Assembles the flat property map that wires a chain of cipher providers together. Each entry of
 * the form "X.provider.name" names the prefix of the next provider, and "X.provider.class" gives
 * the class to build under that prefix. The chain runs from the encryption provider to the data
 * provider and then to a cached master provider wrapping the KMS provider class chosen by the
 * subclass. Producer and consumer stacks differ only in the data provider. Subclasses add their
 * KMS-specific entries through setKMSConfig, which runs last.
 */
package io.confluent.encryption.common.crypto.cipher.impl.stacks;

import io.confluent.encryption.common.crypto.cipher.Stack;
import io.confluent.encryption.common.crypto.cipher.impl.AESGeneratorCipherProvider;
import io.confluent.encryption.common.crypto.cipher.impl.CachedCipherProvider;
import io.confluent.encryption.common.crypto.cipher.impl.LocalCipherProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractStack implements Stack {

    private final String name;
    private final Map<String, ?> properties;
    /**
     * Chooses the data provider: producers get a cached AES generator, consumers get a local
     * provider.
     */
    private final boolean isProducerStack;
    /**
     * Its canonical name becomes the value of "kmsprovider.provider.class".
     */
    private final Class<?> providerClass;

    public AbstractStack(String name,
                         Map<String, ?> properties,
                         boolean isProducerStack,
                         Class<?> providerClass) {
        this.name = name;
        this.properties = properties;
        this.isProducerStack = isProducerStack;
        this.providerClass = providerClass;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Get the cipher provider configuration properties of this stack.
     *
     * @param serializerPrefix  The serializer prefix, or null or empty
     * @return cipher provider configuration properties
     */
    @Override
    public Map<String, Object> getConfiguration(String serializerPrefix) {

        // Double-brace initialisation makes an anonymous HashMap subclass, so the outer field has
        // to be reached through AbstractStack.this.
        HashMap<String, Object> configuration = new HashMap<String, Object>() { {
            put("encryption.provider.name", "datacipherprovider");
            put("mastercipherprovider.provider.class", CachedCipherProvider.class.getCanonicalName());
            put("mastercipherprovider.provider.name", "kmsprovider");
            put("kmsprovider.provider.class", AbstractStack.this.providerClass.getCanonicalName());
        } };

        if (isProducerStack) {

            configuration.put("datacipherprovider.provider.class",
                    CachedCipherProvider.class.getCanonicalName());
            configuration.put("datacipherprovider.provider.name", "generatorprovider");
            configuration.put("generatorprovider.provider.class",
                    AESGeneratorCipherProvider.class.getCanonicalName());

        } else {

            configuration.put("datacipherprovider.provider.class",
                    LocalCipherProvider.class.getCanonicalName());

        }

        // For example, a prefix of "value" gives the key "value.wrapping.key.provider.name", while
        // null or "" gives the unqualified key.
        if (StringUtils.isEmpty(serializerPrefix)) {
            configuration.put("wrapping.key.provider.name", "mastercipherprovider");
        } else {
            configuration.put(serializerPrefix + ".wrapping.key.provider.name", "mastercipherprovider");
        }

        // Runs after every default entry is in place, so a subclass can read or overwrite any of
        // them.
        setKMSConfig(configuration, "kmsprovider");

        return configuration;

    }

    /**
     * Does nothing by default. Subclasses put KMS settings into config, keyed under kmsPrefix.
     */
    protected void setKMSConfig(Map<String, Object> config, String kmsPrefix) {
    }

}
