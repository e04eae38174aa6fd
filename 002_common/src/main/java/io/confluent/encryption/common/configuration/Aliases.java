package io.confluent.encryption.common.configuration;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The <code>Aliases</code> annotation associates 1 to many aliases to the class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Aliases {
  /**
   * The alias for the class.
   */
  String[] value();
}
