package io.confluent.encryption.common.encoding;

import java.util.Map;
import java.util.Objects;

public class CompositeDecoder<S, I, T> extends AbstractDecoder<S, T> {

  private AbstractDecoder<S, I> sourceDecoder;

  private AbstractDecoder<I, T> targetDecoder;

  public CompositeDecoder<S, I, T> setSourceDecoder(AbstractDecoder<S, I> sourceDecoder) {
    this.sourceDecoder = sourceDecoder;

    return this;
  }

  public CompositeDecoder<S, I, T> setTargetDecoder(AbstractDecoder<I, T> targetDecoder) {
    this.targetDecoder = targetDecoder;

    return this;
  }

  /**
   * Either decoder may be null here and set later through the chaining setters, but both must be
   * present before configure.
   */
  public CompositeDecoder(
      AbstractDecoder<S, I> sourceDecoder,
      AbstractDecoder<I, T> targetDecoder) {
    this.sourceDecoder = sourceDecoder;
    this.targetDecoder = targetDecoder;
  }

  @Override
  protected T processDecoding(S dataToDecode, EncodingExecutionContext executionContext) {
    // The source runs first; through decode, the context's data holds the source input, then the
    // intermediate value once the target starts.
    return this.targetDecoder.decode(
        this.sourceDecoder.decode(dataToDecode, executionContext),
        executionContext);
  }

  @Override
  public void configure(Map<String, ?> map) {
    // Both stages receive the same map; a missing stage fails here with a NullPointerException.
    Objects.requireNonNull(sourceDecoder, "Source decoder should not be null");
    Objects.requireNonNull(targetDecoder, "Target decoder should not be null");

    sourceDecoder.configure(map);
    targetDecoder.configure(map);
  }
}
