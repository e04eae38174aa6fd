package io.confluent.encryption.common.encoding;

import java.util.Map;
import java.util.Objects;

public class CompositeEncoder<S, I, T> extends AbstractEncoder<S, T> {

  private AbstractEncoder<S, I> sourceEncoder;

  private AbstractEncoder<I, T> targetEncoder;

  public CompositeEncoder<S, I, T> setSourceEncoder(AbstractEncoder<S, I> sourceEncoder) {
    this.sourceEncoder = sourceEncoder;

    return this;
  }

  public CompositeEncoder<S, I, T> setTargetEncoder(AbstractEncoder<I, T> targetEncoder) {
    this.targetEncoder = targetEncoder;

    return this;
  }

  /**
   * Either encoder may be null here and set later through the chaining setters, but both must be
   * present before configure.
   */
  public CompositeEncoder(
      AbstractEncoder<S, I> sourceEncoder,
      AbstractEncoder<I, T> targetEncoder) {
    this.sourceEncoder = sourceEncoder;
    this.targetEncoder = targetEncoder;
  }

  @Override
  protected T processEncoding(S dataToEncode, EncodingExecutionContext executionContext) {
    // The source runs first; through encode, the context's data holds the source input, then the
    // intermediate value once the target starts.
    return this.targetEncoder.encode(
        this.sourceEncoder.encode(dataToEncode, executionContext), executionContext);
  }

  @Override
  public void configure(Map<String, ?> map) {
    // Both stages receive the same map; a missing stage fails here with a NullPointerException.
    Objects.requireNonNull(sourceEncoder, "Source encoder should not be null");
    Objects.requireNonNull(targetEncoder, "Target encoder should not be null");

    sourceEncoder.configure(map);
    targetEncoder.configure(map);
  }
}
