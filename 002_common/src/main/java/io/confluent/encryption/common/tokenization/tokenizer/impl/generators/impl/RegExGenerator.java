/*
 * Returns a random string that matches the format, which Generex reads as a regular expression.
 * The input value and parameters are ignored, and a new Generex is built on each call.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl.generators.impl;

import com.mifmif.common.regex.Generex;

import io.confluent.encryption.common.tokenization.tokenizer.impl.generators.Generator;

import java.util.Map;

public class RegExGenerator implements Generator {

  @Override
  public void configure(Map<String, String> parameters) {
  }

  @Override
  public String generate(String value, String format) {
    Generex generex = new Generex(format);
    return generex.random();
  }
}
