/*
 * Contract for turning a configuration map into its upgraded form.
 */
package io.confluent.encryption.common.upgrade;

import java.util.Map;

public interface Upgrade {

    Map<String, ?> doUpgrade(Map<String, ?> conf);
}
