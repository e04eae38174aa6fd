/*
 * Builds the upgrade table that maps full-key regex patterns to the actions run on matching
 * configuration entries. Package renames move class names in values from older packages to current
 * ones. Key renames shorten "(en|de)cryption.key" and "(en|de)cryption.wrapping" inside keys to
 * "key" and "wrapping", and rename "wrapping.provider.name". The patterns go to String.matches,
 * where an unescaped dot matches any character. A fresh HashMap is built on each call, so the
 * order in which patterns are checked is not fixed.
 */
package io.confluent.encryption.common.upgrade;

import io.confluent.encryption.common.upgrade.impl.KeyRename;
import io.confluent.encryption.common.upgrade.impl.PackageRename;
import io.confluent.encryption.common.upgrade.impl.UpgradeImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class UpgradeFactory {

    public static Upgrade getUpgrade() {
        return new UpgradeImpl(new HashMap<String, List<UpgradeAction>>() {{
            // Keys ending in ".policy.class" also match the ".*.class" pattern below, so their
            // values can receive both sets of package renames.
            put(
                ".*.policy.class",
                Arrays.asList(
                    new PackageRename(
                        "io.confluent.encryption.serializers.avro.metadata.impl",
                        "io.confluent.encryption.common.encoding.fields.common.metadata.impl"
                    ),
                    new PackageRename(
                        "io.confluent.encryption.common.encoding.impl.transformers.fields.metadata.impl",
                        "io.confluent.encryption.common.encoding.fields.common.metadata.impl"
                    )
                )
            );

            put("encryption.classifications.class",
                Collections.singletonList(
                    new PackageRename(
                        "io.confluent.encryption.common.encoding.impl.transformers.fields.classifications.impl",
                        "io.confluent.encryption.common.encoding.fields.common.classifications.impl"
                    )
                )
            );

            // List order matters because each rename sees the previous result:
            // "io.confluent.kafka.secured.common.encryption.Foo" becomes
            // "io.confluent.encryption.common.crypto.Foo", after which the shorter third prefix no
            // longer matches; with the last two swapped it would become
            // "io.confluent.encryption.common.encryption.Foo".
            put(
                ".*.class",
                Arrays.asList(
                    new PackageRename(
                        "io.confluent.encryption.serializer.crypto",
                        "io.confluent.encryption.common"
                    ),
                    new PackageRename(
                        "io.confluent.kafka.secured.common.encryption",
                        "io.confluent.encryption.common.crypto"
                    ),
                    new PackageRename(
                        "io.confluent.kafka.secured.common",
                        "io.confluent.encryption.common"
                    )
                )
            );

            // A key such as "x.decryption.key" also matches the next pattern, whose trailing ".*"
            // can be empty; after the first rename it reads "x.key" and matches neither, so it is
            // renamed only once.
            put(
                "(.*.)?(en|de)cryption.key",
                Collections.singletonList(
                    new KeyRename(
                        "(en|de)cryption.key",
                        "key"
                    )
                )
            );

            put(
                "(.*.)?(en|de)cryption.key.*",
                Collections.singletonList(
                    new KeyRename(
                        "(en|de)cryption.key",
                        "key"
                    )
                )
            );

            put(
                "(.*.)?(en|de)cryption.wrapping.*",
                Collections.singletonList(
                    new KeyRename(
                        "(en|de)cryption.wrapping",
                        "wrapping"
                    )
                )
            );

            // Either check order ends the same: "encryption.wrapping.provider.name" becomes
            // "wrapping.provider.name" and then "wrapping.key.provider.name", or first
            // "encryption.wrapping.key.provider.name" and then "wrapping.key.provider.name".
            put(
                ".*wrapping.provider.name",
                Collections.singletonList(
                    new KeyRename(
                        "wrapping.provider.name",
                        "wrapping.key.provider.name"
                    )
                )
            );
        }});
    }
}
