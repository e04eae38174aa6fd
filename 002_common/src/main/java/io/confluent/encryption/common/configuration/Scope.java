package io.confluent.encryption.common.configuration;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>
 * The <code>Scope</code> annotation optionally specifies scope {@link Scopes#Singleton} of the
 * instantiated class. {@link Scopes#Singleton} indicates that only 1 instance of this class will
 *
 * be used for all other requests of this instance type and configuration within the same scope. If
 * no annotation is specified or the scope is {@link Scope.Scopes#Scope} then new instance of the
 * class will be created.
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Scope {
  /**
   * The defined scope of the annotated object.
   */
  Scopes value();

  /**
   * Scopes currently supported.
   */
  enum Scopes {
    /**
     * For a singleton scope instantiation of an instance through this mechanism will result in only
     * a single instance of this in the JVM.
     */
    Singleton,

    /**
     * Yields a new instance per request of instantiation.
     */
    Scope
  }
}
