/*
 * Declares two optional settings for one classification: a free-text description and a list of
 * authorized groups, both defaulting to null. Passing true to AbstractConfig makes Kafka log the
 * parsed values when an instance is built.
 */
package io.confluent.encryption.common.encoding.fields.common.classifications.impl;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class ClassificationCfg extends AbstractConfig {

    public static final String DESCRIPTION_KEY = "description";
    public static final String DESCRIPTION_KEY_DOC = "Business description.";

    public static final String AUTHORIZATION_KEY = "authorizations";
    public static final String AUTHORIZATION_KEY_DOC = "List authorized group to access the field.";

    protected static ConfigDef getConfigDef() {
        // The LIST type accepts a comma-separated string or a list and reads back as a list of
        // strings.
        return new ConfigDef()
            .define(DESCRIPTION_KEY, ConfigDef.Type.STRING, null, ConfigDef.Importance.MEDIUM, DESCRIPTION_KEY_DOC)
            .define(AUTHORIZATION_KEY, ConfigDef.Type.LIST, null, ConfigDef.Importance.MEDIUM, AUTHORIZATION_KEY_DOC);
    }

    public ClassificationCfg(Map<?, ?> originals) {
        super(getConfigDef(), originals, true);
    }
}
