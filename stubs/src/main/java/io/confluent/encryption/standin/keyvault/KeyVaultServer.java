/*
 * Stand-in for Azure Key Vault (the keys REST subset AzureCipherProvider's SDK calls use) and for the
 * App Service managed-identity token endpoint, written for this project from those calls; build and
 * test use only, never packaged into a plug-in. One HTTPS port on 127.0.0.1 serves both; keys are
 * real RSA 2048 / EC P-256 pairs in memory, with a list of versions per name.
 *
 * The certificate is localhost.p12 beside this class (PKCS12, password changeit); the same file is
 * the client's trust store. It was made with:
 *   keytool -genkeypair -alias localhost -dname CN=localhost -keyalg RSA -keysize 2048 -validity 3650 \
 *     -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -storepass changeit -keystore localhost.p12
 */
package io.confluent.encryption.standin.keyvault;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Key Vault stand-in. Start it with {@code main} ({@code port [option=value ...]}, prints
 * {@code READY}) or in-process with {@link #start(int, Map)}. Options: {@code secret} (the expected
 * {@code X-IDENTITY-HEADER}) and {@code keys} ({@code name[:RSA|EC],...}, created at start).
 * It issues and accepts one bearer token, and wraps and unwraps with RSA-OAEP-256, the algorithm
 * AzureVaultCipherHandler asks for.
 */
public final class KeyVaultServer {

    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String OPS_RSA = "[\"wrapKey\",\"unwrapKey\"]";
    private static final String TENANT = "00000000-0000-0000-0000-000000000000";
    private static final String RESOURCE = "https://vault.azure.net";
    /**
     * Every identity request gets this same token, whatever client id or resource it asks for, and
     * every key request must carry it. Real Key Vault checks signed access tokens and their
     * expiry.
     */
    private static final String TOKEN = "standin-token";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static KeyVaultServer running;

    private final HttpsServer server;
    private final String secret;
    private final Map<String, List<VaultKey>> keys = new ConcurrentHashMap<>();

    private record VaultKey(String version, String kty, KeyPair pair, long created) { }

    private KeyVaultServer(int port, Map<String, String> options) throws Exception {
        secret = options.getOrDefault("secret", "standin-identity-secret");
        for (String key : options.getOrDefault("keys", "").split(",")) {
            if (!key.isBlank()) {
                String[] nameType = key.trim().split(":");
                create(nameType[0], nameType.length > 1 ? nameType[1] : "RSA");
            }
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = KeyVaultServer.class.getResourceAsStream("localhost.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "keyvault-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on {@code port} unless it already runs in this JVM. */
    public static synchronized void start(int port, Map<String, String> options) throws Exception {
        if (running == null) {
            running = new KeyVaultServer(port, options);
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("sun.net.httpserver.nodelay", "true");
        Map<String, String> options = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            options.put(kv[0], kv[1]);
        }
        start(Integer.parseInt(args[0]), options);
        System.out.println("READY");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/msi/token")) {
                identityToken(exchange);
            } else if (!path.startsWith("/keys/")) {
                error(exchange, 404, "NotFound", "No such path: " + path);
            } else if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // checked before the body is read: the SDK's first request holds its body back
                String authority = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/" + TENANT;
                exchange.getResponseHeaders().add("WWW-Authenticate",
                    "Bearer authorization=\"" + authority + "\", resource=\"" + RESOURCE + "\"");
                error(exchange, 401, "Unauthorized", "AKV10000: Request is missing a Bearer or PoP token.");
            } else {
                // The api-version query parameter is never read, whereas real Key Vault rejects a
                // request that lacks one.
                keys(exchange, path.substring("/keys/".length()).split("/", -1));
            }
        } catch (Exception e) {
            error(exchange, 500, "InternalError", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void identityToken(HttpExchange exchange) throws IOException {
        if (!secret.equals(exchange.getRequestHeaders().getFirst("X-IDENTITY-HEADER"))) {
            send(exchange, 401, "{\"error\":\"invalid_request\",\"error_description\":\"bad X-IDENTITY-HEADER\"}");
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        long expiresOn = System.currentTimeMillis() / 1000 + 24 * 3600;
        send(exchange, 200, String.format(
            "{\"access_token\":\"%s\",\"expires_on\":\"%d\",\"resource\":\"%s\",\"token_type\":\"Bearer\",\"client_id\":\"%s\"}",
            TOKEN, expiresOn, query.getOrDefault("resource", RESOURCE),
            query.getOrDefault("client_id", "system-assigned")));
    }

    /** {@code segments}: name, version (empty = latest) and the operation, if any. */
    private void keys(HttpExchange exchange, String[] segments) throws Exception {
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String name = segments[0];
        // Only kty is read from the create body. RSA keys are always 2048-bit and EC keys always
        // P-256, whatever key_size, crv or key_ops the request sends, unlike real Key Vault.
        if (segments.length == 2 && method.equals("POST") && segments[1].equals("create")) {
            VaultKey key = create(name, field(body, "kty"));
            send(exchange, 200, bundle(exchange, name, key));
            return;
        }
        // Besides create, only a non-POST key get (two segments) and a POST operation (three
        // segments) are served. Listing, deleting and other real Key Vault calls get a 404.
        if (segments.length < 2 || segments.length > 3 || (segments.length == 3) != method.equals("POST")) {
            error(exchange, 404, "NotFound", "No such operation.");
            return;
        }
        VaultKey key = find(name, segments[1]);
        if (key == null) {
            error(exchange, 404, "KeyNotFound", String.format("A key with (name/id) %s/%s was not found in this key vault.",
                name, segments[1]));
        } else if (segments.length == 2) {
            send(exchange, 200, bundle(exchange, name, key));
        } else {
            String value = field(body, "value");
            byte[] result = key.kty().startsWith("RSA") && value != null
                ? operation(segments[2], field(body, "alg"), key.pair(), Base64.getUrlDecoder().decode(value))
                : null;
            if (result == null) {
                error(exchange, 400, "BadParameter", "Operation not supported with this key, alg or value.");
            } else {
                send(exchange, 200, String.format("{\"kid\":\"%s\",\"value\":\"%s\"}",
                    kid(exchange, name, key), B64.encodeToString(result)));
            }
        }
    }

    /** Real JCA RSA-OAEP-256 on the stored pair; null for another operation or algorithm, or bad input. */
    private static byte[] operation(String op, String alg, KeyPair pair, byte[] input) {
        boolean wrap = op.equals("wrapkey");
        // Only RSA-OAEP-256 wrap and unwrap are performed. RSA-OAEP, RSA1_5, encrypt, decrypt,
        // sign and verify, which real Key Vault offers, get a 400 here.
        if (!"RSA-OAEP-256".equals(alg) || !wrap && !op.equals("unwrapkey")) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            OAEPParameterSpec oaep =
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
            if (wrap) {
                cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic(), oaep);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate(), oaep);
            }
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private VaultKey create(String name, String kty) throws GeneralSecurityException {
        KeyPairGenerator generator;
        if (kty.startsWith("EC")) {
            generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
        } else {
            generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
        }
        byte[] version = new byte[16];
        RANDOM.nextBytes(version);
        VaultKey key = new VaultKey(HexFormat.of().formatHex(version), kty, generator.generateKeyPair(),
            System.currentTimeMillis() / 1000);
        // Keys live only in this map and vanish when the process ends, unlike vault keys, which
        // persist.
        keys.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>()).add(key);
        return key;
    }

    private VaultKey find(String name, String version) {
        List<VaultKey> versions = keys.get(name);
        if (versions == null || versions.isEmpty()) {
            return null;
        }
        if (version.isEmpty()) {
            return versions.get(versions.size() - 1);
        }
        return versions.stream().filter(k -> k.version().equals(version)).findFirst().orElse(null);
    }

    private static String kid(HttpExchange exchange, String name, VaultKey key) {
        return "https://" + exchange.getRequestHeaders().getFirst("Host") + "/keys/" + name + "/" + key.version();
    }

    private static String bundle(HttpExchange exchange, String name, VaultKey key) {
        String material;
        if (key.pair().getPublic() instanceof RSAPublicKey rsa) {
            material = String.format("\"key_ops\":%s,\"n\":\"%s\",\"e\":\"%s\"",
                OPS_RSA, unsigned(rsa.getModulus(), 0), unsigned(rsa.getPublicExponent(), 0));
        } else {
            ECPublicKey ec = (ECPublicKey) key.pair().getPublic();
            // EC bundles advertise sign and verify, yet every EC operation request gets a 400,
            // whereas real Key Vault signs with EC keys.
            material = String.format("\"key_ops\":[\"sign\",\"verify\"],\"crv\":\"P-256\",\"x\":\"%s\",\"y\":\"%s\"",
                unsigned(ec.getW().getAffineX(), 32), unsigned(ec.getW().getAffineY(), 32));
        }
        return String.format("{\"key\":{\"kid\":\"%s\",\"kty\":\"%s\",%s},\"attributes\":{\"enabled\":true,"
                + "\"created\":%d,\"updated\":%d,\"recoveryLevel\":\"Recoverable+Purgeable\"}}",
            kid(exchange, name, key), key.kty(), material, key.created(), key.created());
    }

    /** Unsigned big-endian base64url, left-padded with zeros to {@code length} bytes if given. */
    private static String unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        int start = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        byte[] out = new byte[Math.max(length, bytes.length - start)];
        System.arraycopy(bytes, start, out, out.length - (bytes.length - start), bytes.length - start);
        return B64.encodeToString(out);
    }

    /** A top-level string field of a flat JSON request, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        send(exchange, status, String.format("{\"error\":{\"code\":\"%s\",\"message\":\"%s\"}}",
            code, message.replace("\\", "\\\\").replace("\"", "\\\"")));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
