package io.confluent.encryption.common.configuration;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The <code>Alias</code> annotation associates an alias to the class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Alias {

  /**
   * The alias for the class.
   */
  String value();
}
