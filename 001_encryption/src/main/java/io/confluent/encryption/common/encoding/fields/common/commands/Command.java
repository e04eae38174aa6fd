/*
 * Processing step applied to an element with an encoding context; close does nothing unless an
 * implementation overrides it.
 */
package io.confluent.encryption.common.encoding.fields.common.commands;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;

import java.io.Closeable;

public interface Command<T> extends Closeable {


  T execute(T t, EncodingExecutionContext context);

  @Override
  public default void close() {

  }
}
