package io.confluent.encryption.common.tokenization.tokenizer.impl.generators.impl;

/**
 * Returns a random last name from the locale's Faker and ignores the input value.
 */
public class LastNameGenerator extends FakerBasedGenerator {
  @Override
  public String generate(String value, String format) {
    return getFaker().name().lastName();
  }
}
