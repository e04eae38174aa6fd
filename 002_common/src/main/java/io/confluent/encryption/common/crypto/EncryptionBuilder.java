package io.confluent.encryption.common.crypto;

import io.confluent.encryption.common.configuration.AbstractBuilder;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EncryptionBuilder extends AbstractBuilder<Encryption, EncryptionBuilder> {

    public static final String CONFIGURATION_PREFIX = "encryption";

    private EncryptionBuilder() {
    }

    public static EncryptionBuilder newBuilder() {
        return new EncryptionBuilder();
    }

    /**
     * Builds the encryption; its providers are created on first use. The default provider is named
     * by {@code <prefix>.provider.name}, trying {@code p} then {@code p.encryption} for a prefix
     * {@code p}, and {@code encryption} without a prefix.
     */
    @Override
    public Encryption build() {
        String prefix = this.getPrefix();
        List<String> prefixes = StringUtils.isEmpty(prefix)
                ? Collections.singletonList(CONFIGURATION_PREFIX)
                : List.of(prefix, prefix + "." + CONFIGURATION_PREFIX);
        return new Encryption(getRegistry(),
                hasProperties() ? getProperties() : Collections.emptyMap(),
                prefixes);
    }
}
