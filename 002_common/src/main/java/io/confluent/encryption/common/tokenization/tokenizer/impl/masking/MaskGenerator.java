package io.confluent.encryption.common.tokenization.tokenizer.impl.masking;

import io.confluent.encryption.common.tokenization.tokenizer.types.Value;

import java.util.Map;

/**
 * Interface for Mask generator.
 */
public interface MaskGenerator {

  /**
   * Mask a value.
   * @param valueToMask value you want to mask.
   * @param fieldProperties properties for your masking.
   * @return masked value.
   */
  default Value maskValue(Value valueToMask, Map<String, Object> fieldProperties) {
    // Both overloads default to returning the input unchanged, so an implementation only overrides
    // the ones it needs.
    return valueToMask;
  }

  /**
   * Mask a value.
   * @param valueToMask value that needs masking.
   * @param format the format of the value.
   * @param fieldProperties extra properties of for mask
   * @return masked value.
   */
  default Value maskValue(Value valueToMask, String format, Map<String, Object> fieldProperties) {
    // Same identity default as the two-argument overload, which is what implementations that
    // ignore format fall back to.
    return valueToMask;
  }
}
