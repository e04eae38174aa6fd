/*
 * Base for encoders from S to T configured through Kafka's Configurable. encode records the
 * incoming data in the execution context before subclasses run processEncoding, so each nested
 * stage overwrites it with its own input.
 */
package io.confluent.encryption.common.encoding;

import org.apache.kafka.common.Configurable;

public abstract class AbstractEncoder<S, T> implements Configurable {

  private final String configurationPrefix;

  public String getConfigurationPrefix() {
    return configurationPrefix;
  }

  protected AbstractEncoder() {
    this(null);
  }

  protected AbstractEncoder(String configurationPrefix) {
    this.configurationPrefix = configurationPrefix;
  }

  public T encode(S dataToEncode, EncodingExecutionContext executionContext) {
    executionContext.setData(dataToEncode);

    return processEncoding(dataToEncode, executionContext);
  }

  protected abstract T processEncoding(S dataToEncode, EncodingExecutionContext executionContext);
}
