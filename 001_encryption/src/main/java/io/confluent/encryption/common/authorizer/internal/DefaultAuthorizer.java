package io.confluent.encryption.common.authorizer.internal;

import io.confluent.encryption.common.authorizer.Authorizer;
import io.confluent.encryption.common.configuration.Alias;
import io.confluent.encryption.common.encoding.EncodingExecutionContext;

// An example of an authorizer to perform a callback for authorization.
@Alias("DefaultAuthorizer")
public class DefaultAuthorizer implements Authorizer {
  /**
   * Allows every operation.
   *
   * @param executionContext the execution context at serialization or deserialization time
   * @param operation  the operation to be performed
   * @param fieldName the fieldName to be operated on
   * @return true if the operation is allowed, false if the operation is denied
   */
  @Override
  public boolean isAuthorized(
          EncodingExecutionContext executionContext, Operations operation, String fieldName) {

    // Simple no op authorizer implementation. Plugin more granular authorization if required.
    //   "executionContext" provides additional information  to enable authorization checks at the
    //   topic, schema, user (principal), group, or deserialization time.

    return true;
  }
}
