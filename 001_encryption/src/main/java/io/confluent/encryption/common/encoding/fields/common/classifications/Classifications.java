package io.confluent.encryption.common.encoding.fields.common.classifications;

import io.confluent.encryption.common.encoding.fields.common.metadata.Metadata;

import java.util.Map;

import org.apache.kafka.common.header.Headers;

/**
 * A versioned set of classifications. It looks up nodes by slash-separated path and applies them
 * to field metadata.
 */
public interface Classifications {
    /**
     * Header name written by toHeader and read back to find which classifications version tagged a
     * record.
     */
    public static final String CLASSIFICATIONS_HEADER_KEY = "classifications";

    /**
     * Get the classification associated with the supplied classificationPath.
     *
     * @param classificationPath the classification id to retrieve in the format PII/SSN where
     *                           PII is a top level classification and SSN is a nested
     *                           classification id.
     * @return the classification associated given its path, null otherwise.
     */
    Classification getClassification(String classificationPath);

    /**
     * Apply the underlying classifications to the supplied metadata.
     *
     * @param metadata the source metadata.
     * @return the resulting metadata.
     */
    Metadata apply(String key, Map<String, Object> metadata);

    /**
     * Propagate the underlying classification in the resulting headers.
     * @param headers the headers into which the classifications are stored
     * @param forKey true if storing for key, false if storing for value
     */
    void toHeader(Headers headers, boolean forKey);
}
