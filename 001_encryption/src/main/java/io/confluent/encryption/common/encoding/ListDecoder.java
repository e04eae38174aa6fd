/*
 * Chains decoders so that each one's output feeds the next, in the order they were added.
 * configure passes the same map to every decoder.
 */
package io.confluent.encryption.common.encoding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListDecoder<T> extends AbstractDecoder<T, T> {

    private final List<AbstractDecoder<T,T>> decoders = new ArrayList<>();

    public void addDecoder(AbstractDecoder<T,T> decoder) {
        decoders.add(decoder);
    }

    @Override
    protected T processDecoding(T dataToDecode, EncodingExecutionContext executionContext) {
        T currentDecoded = dataToDecode;

        // With no decoders, the input is returned unchanged. Each step goes through decode, not
        // processDecoding.
        for (AbstractDecoder<T,T> decoder : decoders) {
            currentDecoded = decoder.decode(currentDecoded, executionContext);
        }

        return currentDecoded;
    }

    @Override
    public void configure(Map<String, ?> map) {
        decoders.forEach(decoder -> decoder.configure(map));
    }
}
