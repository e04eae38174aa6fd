/*
 * Holds one level of a classification tree as a map from name to ClassificationImpl. Each child
 * reads its own nested "classifications" map in turn, so nested properties become a tree that path
 * lookups walk one name at a time.
 */
package io.confluent.encryption.common.encoding.fields.common.classifications.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractClassification {

    public static final String CLASSIFICATIONS_KEY = "classifications";

    private Map<String, ClassificationImpl> classifications;

    public Map<String, ClassificationImpl> getClassifications() {
        return this.classifications;
    }

    public AbstractClassification setClassifications(Map<String, ClassificationImpl> classifications) {
        this.classifications = classifications;
        return this;
    }

    protected void setClassificationsFromProperties(Map<String, Object> properties) {
        Objects.requireNonNull(properties);

        // The map is replaced, not merged. Entries whose value is not a map, such as a description
        // string, are skipped, so only map-valued entries become children.
        classifications = new HashMap<>();

        properties.forEach((k, v) -> {
            if (!(v instanceof Map)) {
                return;
            }

            final ClassificationImpl classification = new ClassificationImpl(k, (Map) v);
            classifications.put(k.toString(), classification);
        });
    }

    @SuppressWarnings("unused")
    protected AbstractClassification() {
    }

    protected AbstractClassification(Map<String, Object> properties) {
        final Object classificationProperty = properties.get(CLASSIFICATIONS_KEY);
        // Without a nested classifications map the field stays null, which marks a leaf; callers
        // walking the tree check for null before looking up a child.
        if (!(classificationProperty instanceof Map)) {
            return;
        }

        setClassificationsFromProperties((Map) classificationProperty);
    }
}
