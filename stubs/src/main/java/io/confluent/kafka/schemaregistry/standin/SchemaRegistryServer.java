/* Stand-in for the maker's Schema Registry server, written for this project from the calls of its client; build and test use only, never packaged into a plug-in. */
package io.confluent.kafka.schemaregistry.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory Schema Registry speaking the REST subset the client uses:
 * <ul>
 *   <li>{@code POST /subjects/{s}/versions} registers a schema: {@code {"id": n}};</li>
 *   <li>{@code GET /schemas/ids/{id}}: {@code {"schema", "schemaType"}};</li>
 *   <li>{@code GET /subjects/{s}/versions/{latest|n}} and {@code POST /subjects/{s}} (the version
 *   of a given schema): {@code {"subject", "id", "version", "schemaType", "schema"}}.</li>
 * </ul>
 * Ids count from 1 over all subjects; a schema is the pair (type, string), same pair same id;
 * a subject is the ordered list of its ids. Not found: 404 with error code 40401 (subject), 40402
 * (version) or 40403 (schema). Start it with {@code SchemaRegistryServer <port>} or in-process with
 * {@link #start(int)} (0 picks a free port).
 */
public class SchemaRegistryServer implements AutoCloseable {

  private static final String CONTENT_TYPE = "application/vnd.schemaregistry.v1+json";
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final HttpServer server;
  private final List<String[]> schemas = new ArrayList<>();
  private final Map<String, Integer> ids = new HashMap<>();
  private final Map<String, List<Integer>> subjects = new HashMap<>();

  private SchemaRegistryServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    System.out.println(start(Integer.parseInt(args[0])).url());
  }

  public static SchemaRegistryServer start(int port) throws IOException {
    return new SchemaRegistryServer(port);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String url() {
    return "http://localhost:" + port();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    JsonNode answer;
    try {
      answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
          "POST".equals(exchange.getRequestMethod())
              ? MAPPER.readTree(exchange.getRequestBody()) : null);
    } catch (Failure failure) {
      status = failure.status;
      answer = MAPPER.createObjectNode()
          .put("error_code", failure.errorCode)
          .put("message", failure.getMessage());
    } catch (IOException | RuntimeException e) {
      status = 422;
      answer = MAPPER.createObjectNode().put("error_code", 42201).put("message", e.toString());
    }
    byte[] body = MAPPER.writeValueAsBytes(answer);
    exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPE);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private synchronized JsonNode route(String method, String rawPath, JsonNode body) throws Failure {
    String[] path = Arrays.stream(rawPath.split("/"))
        .filter(segment -> !segment.isEmpty())
        .map(segment -> URLDecoder.decode(segment, StandardCharsets.UTF_8))
        .toArray(String[]::new);
    boolean post = "POST".equals(method);
    if (!post && path.length == 3 && "schemas".equals(path[0]) && "ids".equals(path[1])) {
      String[] schema = schemaById(Integer.parseInt(path[2]));
      return MAPPER.createObjectNode().put("schema", schema[1]).put("schemaType", schema[0]);
    } else if (path.length >= 2 && "subjects".equals(path[0])) {
      String subject = path[1];
      if (post && path.length == 2) {
        return version(subject, versionOf(subject, schemaOf(body)));
      } else if (post && path.length == 3 && "versions".equals(path[2])) {
        return MAPPER.createObjectNode().put("id", register(subject, schemaOf(body)));
      } else if (!post && path.length == 4 && "versions".equals(path[2])) {
        List<Integer> versions = versions(subject);
        return version(subject, "latest".equals(path[3])
            ? versions.size() : Integer.parseInt(path[3]));
      }
    }
    throw new Failure(404, 404, method + " " + rawPath + " is not served");
  }

  private int register(String subject, String[] schema) {
    Integer id = ids.computeIfAbsent(key(schema), key -> {
      schemas.add(schema);
      return schemas.size();
    });
    List<Integer> versions = subjects.computeIfAbsent(subject, s -> new ArrayList<>());
    if (!versions.contains(id)) {
      versions.add(id);
    }
    return id;
  }

  private int versionOf(String subject, String[] schema) throws Failure {
    int version = versions(subject).indexOf(ids.get(key(schema))) + 1;
    if (version == 0) {
      throw new Failure(404, 40403, "Schema not found under subject " + subject);
    }
    return version;
  }

  private ObjectNode version(String subject, int version) throws Failure {
    List<Integer> versions = versions(subject);
    if (version < 1 || version > versions.size()) {
      throw new Failure(404, 40402, "Version " + version + " not found in subject " + subject);
    }
    int id = versions.get(version - 1);
    String[] schema = schemaById(id);
    return MAPPER.createObjectNode()
        .put("subject", subject)
        .put("id", id)
        .put("version", version)
        .put("schemaType", schema[0])
        .put("schema", schema[1]);
  }

  private List<Integer> versions(String subject) throws Failure {
    List<Integer> versions = subjects.get(subject);
    if (versions == null) {
      throw new Failure(404, 40401, "Subject '" + subject + "' not found");
    }
    return versions;
  }

  private String[] schemaById(int id) throws Failure {
    if (id < 1 || id > schemas.size()) {
      throw new Failure(404, 40403, "Schema " + id + " not found");
    }
    return schemas.get(id - 1);
  }

  // {"schema": "...", "schemaType": "AVRO|JSON|PROTOBUF"} as {type, string}; no type means AVRO.
  private static String[] schemaOf(JsonNode body) {
    JsonNode schema = body.path("schema");
    if (!schema.isTextual()) {
      throw new IllegalArgumentException("The body carries no schema string");
    }
    return new String[] {body.path("schemaType").asText("AVRO"), schema.asText()};
  }

  private static String key(String[] schema) {
    return schema[0] + '\0' + schema[1];
  }

  private static final class Failure extends Exception {

    private final int status;
    private final int errorCode;

    Failure(int status, int errorCode, String message) {
      super(message);
      this.status = status;
      this.errorCode = errorCode;
    }
  }
}
