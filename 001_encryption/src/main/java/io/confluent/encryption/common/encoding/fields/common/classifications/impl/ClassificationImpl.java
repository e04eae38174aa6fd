/*
 * One named node in the classification tree. It carries its own child nodes and a Metadata built
 * from its properties by MetadataFactory, and writes that metadata into a field's metadata map
 * when applied.
 */
package io.confluent.encryption.common.encoding.fields.common.classifications.impl;

import io.confluent.encryption.common.encoding.fields.common.classifications.Classification;
import io.confluent.encryption.common.encoding.fields.common.metadata.Metadata;
import io.confluent.encryption.common.encoding.fields.common.metadata.impl.EncryptionMetadata;
import io.confluent.encryption.common.encoding.fields.common.metadata.impl.MetadataFactory;
import io.confluent.encryption.common.encoding.fields.common.metadata.impl.TokenizationMetadata;

import java.util.HashMap;
import java.util.Map;

public class ClassificationImpl extends AbstractClassification implements Classification {

    private final Metadata metadata;

    public ClassificationImpl(String key, Map<String, Object> properties) {
        super(properties);

        metadata = MetadataFactory.getMetadata(key, properties);
    }

    @Override
    public void apply(Map<String, Object> classifiedMetadata) {
        // When MetadataFactory produced no metadata for this node, applying it leaves the map
        // unchanged, though the caller may still apply its children.
        if (metadata == null) {
            return;
        }

        // Encryption and tokenization exclude each other: applying one removes the other's entry,
        // so the last applied node carrying either kind decides which one the field gets.
        if (metadata instanceof EncryptionMetadata) {
            classifiedMetadata.remove("tokenize");
        } else if (metadata instanceof TokenizationMetadata) {
            classifiedMetadata.remove("encrypt");
        }

        // Existing properties are copied and then overwritten key by key, so an entry {a=1, b=2}
        // under a classification with {b=3} becomes {a=1, b=3}. The copy leaves the map taken from
        // the caller's metadata unchanged.
        if (classifiedMetadata.containsKey(metadata.getPropertyKeyName())) {
            // TODO should we merge or completely override the properties ?
            final Map<String, Object> properties = new HashMap<>(
                (Map<String, Object>) classifiedMetadata.get(metadata.getPropertyKeyName())
            );
            metadata.getProperties().forEach(properties::put);
            classifiedMetadata.put(metadata.getPropertyKeyName(), properties);
        } else {
            classifiedMetadata.put(metadata.getPropertyKeyName(), metadata.getProperties());
        }
    }
}
