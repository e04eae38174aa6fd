/*
 * A masking strategy that discards its input completely. Both maskValue overloads ignore the
 * value, the format and the properties, and return the shared Value.NULL_VALUE. Callers therefore
 * always receive a Value whose isNull() is true.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl.masking.impl;

import io.confluent.encryption.common.configuration.Alias;
import io.confluent.encryption.common.tokenization.tokenizer.impl.masking.MaskGenerator;
import io.confluent.encryption.common.tokenization.tokenizer.types.Value;

import java.util.Map;

/**
 * Mask generator that replace the provided value by a {@link Value#NULL_VALUE};
 */
@Alias("NullMaskGenerator")
public class NullMaskGenerator implements MaskGenerator {

  @Override
  public Value maskValue(Value valueToMask, Map<String, Object> fieldProperties) {
    return Value.NULL_VALUE;
  }

  @Override
  public Value maskValue(Value valueToMask, String format, Map<String, Object> fieldProperties) {
    return Value.NULL_VALUE;
  }
}
