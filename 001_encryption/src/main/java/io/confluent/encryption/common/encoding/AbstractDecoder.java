/*
 * Base for decoders from S to T configured through Kafka's Configurable. decode records the
 * incoming data in the execution context before subclasses run processDecoding, so each nested
 * stage overwrites it with its own input.
 */
package io.confluent.encryption.common.encoding;

import org.apache.kafka.common.Configurable;

public abstract class AbstractDecoder<S, T> implements Configurable {

  private final String configurationPrefix;

  public String getConfigurationPrefix() {
    return configurationPrefix;
  }

  protected AbstractDecoder() {
    this(null);
  }

  protected AbstractDecoder(String configurationPrefix) {
    this.configurationPrefix = configurationPrefix;
  }

  public T decode(S dataToDecode, EncodingExecutionContext executionContext) {
    executionContext.setData(dataToDecode);

    return processDecoding(dataToDecode, executionContext);
  }

  protected abstract T processDecoding(S dataToDecode, EncodingExecutionContext executionContext);
}
