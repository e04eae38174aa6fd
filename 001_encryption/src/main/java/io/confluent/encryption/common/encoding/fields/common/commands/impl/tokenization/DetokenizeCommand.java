/*
 * Turns a token back into its original value for one field. The constructor merges general, custom
 * and field-level properties into one map. processValue passes null through and returns the value
 * unchanged when the context's authorizer denies decoding for the field. Otherwise it asks the
 * execution context to resolve the token, using the configured pattern when one is set.
 */
package io.confluent.encryption.common.encoding.fields.common.commands.impl.tokenization;

import io.confluent.encryption.common.authorizer.Authorizer;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.configuration.TokenizationProperties;
import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.commands.AbstractFieldCommand;
import io.confluent.encryption.common.tokenization.tokenizer.types.Value;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetokenizeCommand<T> extends AbstractFieldCommand<T> {

  private static final Logger LOGGER = LoggerFactory.getLogger(DetokenizeCommand.class);

  private final TokenizationProperties properties;
  private final Map<String, Object> cmdProperties = new HashMap<>();

  public DetokenizeCommand(TokenizationProperties properties, SecuredSchema.Field field) {
    super(field);
    this.properties = properties;
    // Later putAll calls overwrite earlier keys, so field properties win over custom ones, which
    // win over general ones.
    Map<String, Object> props = properties.getProperties();
    cmdProperties.putAll(props);
    Map<String, Object> customProps = properties.getCustomProperties();
    cmdProperties.putAll(customProps);
    Map<String, Object> fieldProperties = field.getProperties();
    if (fieldProperties != null) {
      cmdProperties.putAll(fieldProperties);
    }
  }

  @Override
  public Object processValue(Object in, EncodingExecutionContext ctx) {
    if (in == null) {
      return null;
    }

    // A denied request is not an error: the token itself is returned unchanged.
    if (! properties
        .getAuthorizer(ctx)
        .isAuthorized(ctx, Authorizer.Operations.Decoding, getField().getName())) {
      LOGGER.debug("Detokenization not authorized.");
      return in;
    }

    Value toDetokenize = new Value(in);
    String pattern = properties.getPattern(ctx);
    // A null or empty pattern selects the plain lookup. Otherwise the pattern is read from the
    // context a second time for the call.
    if (StringUtils.isEmpty(pattern)) {
      return ctx.getValue(toDetokenize, cmdProperties).getValue();
    } else {
      return ctx.getValue(toDetokenize, properties.getPattern(ctx), cmdProperties).getValue();
    }
  }
}
