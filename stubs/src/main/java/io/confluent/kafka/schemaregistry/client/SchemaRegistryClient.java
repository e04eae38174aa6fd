/* Stand-in for the maker's SchemaRegistryClient, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;

/**
 * The Schema Registry as the serdes see it. Failures are thrown: a registry answer as
 * {@link RestClientException}, a transport failure as {@link IOException}.
 */
public interface SchemaRegistryClient {

  ParsedSchema getSchemaById(int id) throws IOException, RestClientException;

  ParsedSchema getSchemaBySubjectAndId(String subject, int id)
      throws IOException, RestClientException;

  SchemaMetadata getLatestSchemaMetadata(String subject) throws IOException, RestClientException;

  int register(String subject, ParsedSchema schema) throws IOException, RestClientException;

  int getId(String subject, ParsedSchema schema) throws IOException, RestClientException;

  int getVersion(String subject, ParsedSchema schema) throws IOException, RestClientException;
}
