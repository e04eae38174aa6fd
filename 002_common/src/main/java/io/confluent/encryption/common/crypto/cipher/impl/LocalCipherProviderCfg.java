/*
 * Parses a local provider's configuration in two passes, because which entries exist depends on
 * the listed key names. getConfigDef first reads the list with a minimal definition, then defines
 * the key text, type and private key for each name. The constructor then parses the originals
 * against that fuller definition. The getters lower-case the name they receive, so any case finds
 * the entries.
 */
package io.confluent.encryption.common.crypto.cipher.impl;

import io.confluent.encryption.common.configuration.ConfigurationUtils;
import io.confluent.encryption.common.crypto.EncryptionCfgKeys;
import io.confluent.encryption.common.crypto.cipher.CipherProviderCfgBuilder;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.types.Password;

/**
 * Configuration of a {@link LocalCipherProvider}: the listed key names, then for each name its
 * key text (base64 or PEM), its type and, for a key pair, its private half.
 */
public class LocalCipherProviderCfg extends AbstractConfig {

    public static final String KEYS = "provider.keys";
    public static final String KEYS_DOC = "Names of the keys held by the provider.";

    public static final String KEY = "provider.%s.key";
    public static final String KEY_DOC = "Key text, base64 or PEM.";

    public static final String KEY_TYPE = "provider.%s.key.type";
    public static final String KEY_TYPE_DOC = "Key type, one of the cipher types.";

    public static final String KEY_PRIVATE = "provider.%s.key.private";
    public static final String KEY_PRIVATE_DOC = "Private key text of a key pair, base64 or PEM.";

    private static ConfigDef getConfigDef(Map<?, ?> originals) {
        final ConfigDef configDef = CipherProviderCfgBuilder.newBuilder()
            .withOptionalDefaultKey()
            .with(cfg -> cfg.define(
                KEYS,
                ConfigDef.Type.LIST,
                "",
                ConfigDef.Importance.HIGH,
                KEYS_DOC))
            .build();

        // each listed key gets its own entries, read lower-cased
        new AbstractConfig(configDef, originals, false).getList(KEYS).forEach(name -> {
            // The quiet first parse (doLog false) has to come first because the per-key names are
            // unknown until then. For example, provider.keys=Alpha,beta defines
            // provider.alpha.key, provider.alpha.key.type and provider.alpha.key.private, and the
            // same three for beta.
            final String keyName = name.toLowerCase();
            // The key text has no default, so a listed name without it fails parsing with a
            // ConfigException, and as a password it is hidden in logs. The type defaults to
            // SymmetricKey, and the private half defaults to null. A name listed twice, even in
            // another case, defines the same entries again, which ConfigDef rejects.
            configDef
                .define(
                    String.format(KEY, keyName),
                    ConfigDef.Type.PASSWORD,
                    ConfigDef.Importance.HIGH,
                    KEY_DOC)
                .define(
                    String.format(KEY_TYPE, keyName),
                    ConfigDef.Type.STRING,
                    EncryptionCfgKeys.CIPHER_TYPES.SymmetricKey.name(),
                    ConfigDef.Importance.MEDIUM,
                    KEY_TYPE_DOC)
                .define(
                    String.format(KEY_PRIVATE, keyName),
                    ConfigDef.Type.PASSWORD,
                    null,
                    ConfigDef.Importance.MEDIUM,
                    KEY_PRIVATE_DOC);
        });

        return configDef;
    }

    public List<String> getKeys() {
        // Names come back as listed, not lower-cased.
        return getList(KEYS);
    }

    public String getKey(String name) {
        return getPassword(String.format(KEY, name.toLowerCase())).value();
    }

    public EncryptionCfgKeys.CIPHER_TYPES getKeyType(String name) {
        return EncryptionCfgKeys.CIPHER_TYPES.fromString(
            getString(String.format(KEY_TYPE, name.toLowerCase())));
    }

    public String getPrivateKey(String name) {
        Password privateKey = getPassword(String.format(KEY_PRIVATE, name.toLowerCase()));
        // A missing private key gives null rather than failing.
        return privateKey != null ? privateKey.value() : null;
    }

    public LocalCipherProviderCfg(Map<?, ?> originals, String name) {
        this(ConfigurationUtils.withPrefix(originals, name));
    }

    protected LocalCipherProviderCfg(Map<?, ?> originals) {
        super(getConfigDef(originals), originals, true);
    }
}
