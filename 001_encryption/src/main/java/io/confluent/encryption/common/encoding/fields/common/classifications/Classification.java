package io.confluent.encryption.common.encoding.fields.common.classifications;

import java.util.Map;

/**
 * One node of the classification tree; it writes its own settings into a field's metadata map.
 */
public interface Classification {
    /**
     * Apply this classification on the supplied metadata.
     *
     * @param metadata the resulting metadata
     */
    void apply(Map<String, Object> metadata);
}
