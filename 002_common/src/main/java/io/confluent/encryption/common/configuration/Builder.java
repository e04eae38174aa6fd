package io.confluent.encryption.common.configuration;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The <code>Builder</code> annotation associates a builder alias to a class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Builder {
  /**
   * The builder class type.
   */
  Class<? extends AbstractBuilder<?, ?>> value();

  /**
   * The alias for the class, empty if no alias is registered.
   */
  String Alias() default "";
}
