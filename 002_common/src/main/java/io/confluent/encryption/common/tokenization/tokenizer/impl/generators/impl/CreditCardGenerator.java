/*
 * Produces a fake card number and ignores the input value and format. configure takes the locale
 * through the base class and an optional type parameter (default VISA, case-insensitive) naming a
 * datafaker CreditCardType. An unknown type is logged and leaves the type null, and generate then
 * asks the faker for a card of any type.
 */
package io.confluent.encryption.common.tokenization.tokenizer.impl.generators.impl;

import java.util.Map;

import net.datafaker.CreditCardType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreditCardGenerator extends FakerBasedGenerator {
  private static final Logger LOGGER = LoggerFactory.getLogger(CreditCardGenerator.class);
  private CreditCardType creditCardType;


  @Override
  public void configure(Map<String, String> parameters) {
    super.configure(parameters);

    String type = parameters.getOrDefault("type", "VISA").toUpperCase();
    try {
      creditCardType = CreditCardType.valueOf(type);
    } catch (IllegalArgumentException e) {
      LOGGER.error("Credit card type '{}' not supported.", type);
      creditCardType = null;
    }
  }

  @Override
  public String generate(String value, String format) {
    if (creditCardType == null) {
      return getFaker().finance().creditCard();
    }

    return getFaker().finance().creditCard(creditCardType);
  }
}
