/*
 * Turns the "classifications" property of an Avro schema into a classification tree and uses it to
 * enrich field metadata. A field that lists classification paths gets each node's metadata applied
 * along those paths before MetadataFactory builds its Metadata. The tree's identity, a schema id
 * plus subject, is written to a record header so the matching version can be loaded again from it.
 */
package io.confluent.encryption.common.encoding.fields.common.classifications.impl;

import io.confluent.encryption.common.encoding.fields.common.classifications.Classification;
import io.confluent.encryption.common.encoding.fields.common.classifications.Classifications;
import io.confluent.encryption.common.encoding.fields.common.metadata.Metadata;
import io.confluent.encryption.common.encoding.fields.common.metadata.impl.MetadataFactory;
import io.confluent.encryption.serializers.utils.HeadersUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.avro.Schema;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassificationsImpl
    extends AbstractClassification
    implements Classifications {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClassificationsImpl.class);

    /**
     * Identifies one version of the classifications and is written as "id:subject", so id 7 with
     * subject "data-classes" becomes "7:data-classes".
     */
    public static class ClassificationsKey {

        public int getId() {
            return id;
        }

        public String getSubject() {
            return subject;
        }

        private final int id;
        private final String subject;

        public ClassificationsKey(int id, String subject) {
            this.id = id;
            this.subject = subject;
        }

        /**
         * Splits on colons, taking the first part as a decimal id and the second as the subject;
         * text without a colon or with a non-numeric id throws.
         */
        public ClassificationsKey(String keyString) {
            final String[] idSubject = keyString.split(":");
            this.id = Integer.parseInt(idSubject[0]);
            this.subject = idSubject[1];
        }

        @Override
        public String toString() {
            return String.format("%d:%s", id, subject);
        }
    }

    private final ClassificationsKey key;

    public ClassificationsImpl(String subject, Schema schema, int id) {
        this(new ClassificationsKey(id, subject), schema);
    }

    public ClassificationsImpl(ClassificationsKey key, Schema schema) {
        Objects.requireNonNull(schema);
        Objects.requireNonNull(key);

        this.key = key;

        // The schema must carry a map under "classifications"; a missing or non-map property fails
        // construction instead of yielding an empty tree.
        final Object classificationProperty = schema.getObjectProp(AbstractClassification.CLASSIFICATIONS_KEY);
        if (!(classificationProperty instanceof Map)) {
            LOGGER.error("Classifications is empty.");
            throw new RuntimeException("Classifications is empty.");
        }

        setClassificationsFromProperties((Map) classificationProperty);
    }

    @Override
    public Classification getClassification(String classificationPath) {
        Objects.requireNonNull(classificationPath);

        // A path such as "PII/SSN" is walked one level per element and yields the SSN node under
        // PII. Any missing element, or reaching a leaf before the path ends, returns null.
        final String[] pathElements = classificationPath.split("/");

        Map<String, ClassificationImpl> currentClassifications = getClassifications();
        ClassificationImpl currentClassification = null;

        for (String pathElement : pathElements) {
            if ((currentClassifications == null) || (!currentClassifications.containsKey(pathElement))) {
                return null;
            }

            currentClassification = currentClassifications.get(pathElement);
            currentClassifications = currentClassification.getClassifications();
        }

        return currentClassification;
    }

    @Override
    public void toHeader(Headers headers, boolean forKey) {
        if (headers == null) {
            return;
        }
        HeadersUtils.setStringIfMissing(
                headers,
                Classifications.CLASSIFICATIONS_HEADER_KEY,
                forKey,
                key::toString
        );
    }

    public static ClassificationsKey getKey(
            Headers headers,
            boolean forKey
    ) {
        // A null or empty header value yields null, which DefaultClassificationsProvider treats as
        // a request for the latest classifications.
        final String keyString = HeadersUtils.getString(headers, Classifications.CLASSIFICATIONS_HEADER_KEY, forKey);
        return StringUtils.isEmpty(keyString) ?
                null :
                new ClassificationsKey(keyString);
    }

    @Override
    public Metadata apply(
            String key,
            Map<String, Object> metadata
    ) {
        Objects.requireNonNull(metadata);

        // Metadata without a list under "classifications" is built as it stands. Otherwise a copy
        // without that entry is built, so the caller's map is untouched and the list never reaches
        // MetadataFactory.
        final Object classificationsProperty = metadata.get(AbstractClassification.CLASSIFICATIONS_KEY);
        if (!(classificationsProperty instanceof List)) {
            return MetadataFactory.getMetadata(key, metadata);
        }

        final Map<String, Object> classifiedMetadata = new HashMap<>(metadata);
        // Remove top field
        classifiedMetadata.remove(AbstractClassification.CLASSIFICATIONS_KEY);

        final List<String> definedClassifications = (List<String>) classificationsProperty;
        // Paths are applied in list order, so properties from later entries overwrite those set by
        // earlier ones.
        definedClassifications.forEach(classification -> apply(key, classification, classifiedMetadata));
        return MetadataFactory.getMetadata(key, classifiedMetadata);
    }

    private void apply(
            String key,
            String classificationPath,
            Map<String, Object> classifiedMetadata
    ) {
        // Every node along the path is applied, parent before child: for "PII/SSN", PII goes in
        // first and SSN's properties overwrite it. An undefined element logs a warning and stops
        // the walk, keeping what earlier levels already applied.
        final String[] pathElements = classificationPath.split("/");

        Map<String, ClassificationImpl> currentClassifications = getClassifications();

        for (String pathElement: pathElements) {
            if ((currentClassifications == null) || !currentClassifications.containsKey(pathElement)) {
                LOGGER.warn("Classification '{}' not defined.", pathElement);
                break;
            }

            final ClassificationImpl classification = currentClassifications.get(pathElement);
            classification.apply(classifiedMetadata);
            currentClassifications = classification.getClassifications();
        }
    }
}
