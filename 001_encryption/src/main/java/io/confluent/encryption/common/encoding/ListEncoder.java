/*
 * Chains encoders so that each one's output feeds the next, in the order they were added.
 * configure passes the same map to every encoder.
 */
package io.confluent.encryption.common.encoding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListEncoder<T> extends AbstractEncoder<T, T> {

    private final List<AbstractEncoder<T, T>> encoders = new ArrayList<>();

    public void addEncoder(AbstractEncoder<T, T> encoder) {
        encoders.add(encoder);
    }

    @Override
    protected T processEncoding(T dataToEncode, EncodingExecutionContext executionContext) {
        T encoded = dataToEncode;

        // With no encoders, the input is returned unchanged. Each step goes through encode, not
        // processEncoding.
        for (AbstractEncoder<T,T> encoder : encoders) {
            encoded = encoder.encode(encoded, executionContext);
        }

        return encoded;
    }

    @Override
    public void configure(Map<String, ?> map) {
        encoders.forEach(encoder -> encoder.configure(map));
    }
}
