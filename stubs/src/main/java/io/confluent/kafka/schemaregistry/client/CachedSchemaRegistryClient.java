/* Stand-in for the maker's CachedSchemaRegistryClient, written for this project from its call sites; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Speaks HTTP to the registry at {@code schema.registry.url} (URLs tried in order on transport
 * failures) and caches parsed schemas by id and ids/versions by subject and schema. The latest
 * version of a subject is always asked for. Capacity, auth and SSL settings are ignored.
 */
public class CachedSchemaRegistryClient implements SchemaRegistryClient {

  private static final String CONTENT_TYPE = "application/vnd.schemaregistry.v1+json";
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final List<String> baseUrls;
  private final Map<String, SchemaProvider> providers = new ConcurrentHashMap<>();
  private final Map<Integer, ParsedSchema> schemasById = new ConcurrentHashMap<>();
  private final Map<String, Integer> ids = new ConcurrentHashMap<>();
  private final Map<String, Integer> versions = new ConcurrentHashMap<>();
  private final HttpClient http = HttpClient.newBuilder()
      .version(HttpClient.Version.HTTP_1_1)
      .connectTimeout(Duration.ofSeconds(5))
      .build();

  /**
   * The cache capacity and originals are ignored here, so the caches grow without bound and no
   * auth, SSL or provider settings are applied; the library's client bounds its caches by that
   * capacity and configures its REST calls and providers from the originals.
   */
  public CachedSchemaRegistryClient(List<String> baseUrls, int cacheCapacity,
      List<SchemaProvider> providers, Map<String, ?> originals) {
    this.baseUrls = baseUrls;
    // An empty provider list leaves this stub with no providers, so fetching an uncached schema by
    // id fails; the library's client falls back to an Avro provider when given none.
    providers.forEach(provider -> this.providers.put(provider.schemaType(), provider));
  }

  /** The live providers by schema type; callers may add to them. */
  public Map<String, SchemaProvider> getSchemaProviders() {
    return providers;
  }

  @Override
  public ParsedSchema getSchemaById(int id) throws IOException, RestClientException {
    ParsedSchema schema = schemasById.get(id);
    if (schema == null) {
      JsonNode answer = request("/schemas/ids/" + id, null);
      schema = parse(answer);
      schemasById.put(id, schema);
    }
    return schema;
  }

  @Override
  public ParsedSchema getSchemaBySubjectAndId(String subject, int id)
      throws IOException, RestClientException {
    return getSchemaById(id);
  }

  @Override
  public SchemaMetadata getLatestSchemaMetadata(String subject)
      throws IOException, RestClientException {
    JsonNode answer = request("/subjects/" + encode(subject) + "/versions/latest", null);
    return new SchemaMetadata(answer.path("id").asInt(), answer.path("version").asInt(),
        answer.path("schema").asText());
  }

  @Override
  public int register(String subject, ParsedSchema schema) throws IOException, RestClientException {
    String key = key(subject, schema);
    Integer id = ids.get(key);
    if (id == null) {
      id = request("/subjects/" + encode(subject) + "/versions", schema).path("id").asInt();
      schemasById.putIfAbsent(id, schema);
      ids.put(key, id);
    }
    return id;
  }

  @Override
  public int getId(String subject, ParsedSchema schema) throws IOException, RestClientException {
    String key = key(subject, schema);
    Integer id = ids.get(key);
    if (id == null) {
      id = lookup(subject, schema);
    }
    return id;
  }

  @Override
  public int getVersion(String subject, ParsedSchema schema)
      throws IOException, RestClientException {
    String key = key(subject, schema);
    Integer version = versions.get(key);
    if (version == null) {
      lookup(subject, schema);
      version = versions.get(key);
    }
    return version;
  }

  // POST /subjects/{s}: caches the id and version of the schema under the subject, returns the id.
  private int lookup(String subject, ParsedSchema schema) throws IOException, RestClientException {
    JsonNode answer = request("/subjects/" + encode(subject), schema);
    String key = key(subject, schema);
    int id = answer.path("id").asInt();
    ids.put(key, id);
    versions.put(key, answer.path("version").asInt());
    return id;
  }

  private ParsedSchema parse(JsonNode answer) throws IOException {
    String type = schemaType(answer);
    SchemaProvider provider = providers.get(type);
    if (provider == null) {
      throw new IOException("No schema provider for schema type " + type);
    }
    try {
      return provider.parseSchema(answer.path("schema").asText());
    } catch (RuntimeException e) {
      throw new IOException("Invalid " + type + " schema", e);
    }
  }

  private JsonNode request(String path, ParsedSchema body) throws IOException, RestClientException {
    IOException failure = new IOException("No schema.registry.url given");
    for (String baseUrl : baseUrls) {
      HttpRequest.Builder request = HttpRequest.newBuilder(
              URI.create(baseUrl.replaceAll("/+$", "") + path))
          .timeout(Duration.ofSeconds(30))
          .header("Accept", CONTENT_TYPE);
      if (body == null) {
        request.GET();
      } else {
        String json = MAPPER.createObjectNode()
            .put("schema", body.canonicalString())
            .put("schemaType", body.schemaType())
            .toString();
        request.header("Content-Type", CONTENT_TYPE)
            .POST(HttpRequest.BodyPublishers.ofString(json));
      }
      HttpResponse<String> response;
      try {
        response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
      } catch (IOException e) {
        failure = e;
        continue;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException("Interrupted calling the Schema Registry", e);
      }
      JsonNode answer = MAPPER.readTree(response.body());
      if (response.statusCode() / 100 != 2) {
        throw new RestClientException(answer.path("message").asText(response.body()),
            answer.path("error_code").asInt(response.statusCode()));
      }
      return answer;
    }
    throw failure;
  }

  private static String schemaType(JsonNode answer) {
    return answer.path("schemaType").asText("AVRO");
  }

  private static String key(String subject, ParsedSchema schema) {
    return subject + '\0' + schema.schemaType() + '\0' + schema.canonicalString();
  }

  private static String encode(String subject) {
    return URLEncoder.encode(subject, StandardCharsets.UTF_8);
  }
}
