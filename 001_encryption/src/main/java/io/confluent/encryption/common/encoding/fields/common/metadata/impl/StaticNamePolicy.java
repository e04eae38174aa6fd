/*
 * Policy whose metadata subject is one configured name, read at configure time from the
 * METADATA_NAME setting. The same subject applies to every topic and record schema.
 */
package io.confluent.encryption.common.encoding.fields.common.metadata.impl;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.Map;

/**
 * Uses a static metadata subject name.
 */
public class StaticNamePolicy extends AbstractPolicy {

  /**
   * Null until configure runs.
   */
  private String subjectName;

  public StaticNamePolicy() {
    super();
  }

  /**
   * Lets subclasses choose the provider type while keeping the static subject.
   */
  protected StaticNamePolicy(MetadataSupplier metadataSupplier) {
    super(metadataSupplier);
  }

  @Override
  public void configure(
      String configurationPrefix,
      Map<String, ?> properties,
      SchemaRegistryClient schemaRegistry) {
    // The base configure runs first so the registry and classifications are set before the name is
    // read.
    super.configure(configurationPrefix, properties, schemaRegistry);
    StaticNamePolicyCfg cfg = new StaticNamePolicyCfg(configurationPrefix, properties);
    this.subjectName = cfg.getString(StaticNamePolicyCfg.METADATA_NAME);
  }

  @Override
  protected String getMetaDataSubject(String topic, String subject, SecuredSchema objectSchema) {
    return subjectName;
  }
}
