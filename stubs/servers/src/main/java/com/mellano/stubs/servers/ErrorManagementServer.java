// Stand-in for the error management service (an outside server not available here): serves the
// REST endpoints that 001's ErrormanagementServiceApi declares, keeping the messages in memory.
package com.mellano.stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error management service stand-in on {@code http://localhost:<port>/errorManagement}.
 * <ul>
 * <li>GET /errorManagement?microserviceName=&amp;locale=.. : the stored messages of the microservice
 * in those locales (all locales when none is given)</li>
 * <li>GET /errorManagement/sync/status/{deploymentId} : SYNC_REQUIRED for a deployment not yet
 * synced, SYNCED once a sync was posted after the deployment asked</li>
 * <li>POST /errorManagement/sync?microserviceName=&amp;version= : stores the posted
 * {locale,msgkey,msgvalue} entries; a message set with override=true through techpubs keeps its
 * text</li>
 * <li>PUT /errorManagement/techpubs?specificCloneLocale=a,b : creates or changes messages, copied to
 * the clone locales as well</li>
 * <li>GET /errorManagement/techpubs and /techpubs/fullextract ?microserviceName=&amp;locale= : the
 * messages of one locale (JSON)</li>
 * </ul>
 * Every 2xx answer carries {@code ETag: revision=<n>} (n grows with each change); a write whose
 * {@code If-Match} names another revision gets 412. Errors are {@code {"message","code"}}.
 */
public class ErrorManagementServer {

    public static final int DEFAULT_PORT = 8095;

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorManagementServer.class);
    private static final String BASE = "/errorManagement";
    private static final String REVISION = "revision";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;

    /** microservice name -> (locale + " " + msgkey) -> stored ErrorMessage, sorted. */
    private final Map<String, Map<String, ObjectNode>> messages = new HashMap<>();
    /** deployment id -> synced. */
    private final Map<String, Boolean> deployments = new HashMap<>();
    private long lastId;
    private long revision;

    public ErrorManagementServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(BASE, this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() {
        server.start();
        LOGGER.info("Error management stand-in listening on http://localhost:{}{}", getPort(), BASE);
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, List<String>> query = parseQuery(ex.getRequestURI().getRawQuery());
        LOGGER.info("{} {} headers={}", method, ex.getRequestURI(), new TreeMap<>(ex.getRequestHeaders()));
        try {
            JsonNode answer;
            if (path.equals(BASE) || path.equals(BASE + "/")) {
                answer = onlyFor("GET", method, () -> find(required(query, "microserviceName"), query.get("locale")));
            } else if (path.startsWith(BASE + "/sync/status/")) {
                answer = onlyFor("GET", method, () -> syncStatus(path.substring((BASE + "/sync/status/").length())));
            } else if (path.equals(BASE + "/sync")) {
                answer = onlyFor("POST", method, () -> sync(required(query, "microserviceName"), first(query, "version"),
                        body(ex), ex.getRequestHeaders().getFirst("If-Match")));
            } else if (path.equals(BASE + "/techpubs")) {
                answer = "PUT".equals(method)
                        ? put(first(query, "specificCloneLocale"), body(ex), ex.getRequestHeaders().getFirst("If-Match"))
                        : onlyFor("GET", method, () -> find(required(query, "microserviceName"), query.get("locale")));
            } else if (path.equals(BASE + "/techpubs/fullextract")) {
                answer = onlyFor("GET", method, () -> find(required(query, "microserviceName"), query.get("locale")));
            } else {
                throw new Failure(404, "NOT_FOUND", "No such resource: " + method + " " + path);
            }
            ex.getResponseHeaders().add("ETag", REVISION + "=" + currentRevision());
            send(ex, 200, answer);
        } catch (Failure f) {
            LOGGER.info("Answering {} {}: {}", f.status, f.code, f.getMessage());
            send(ex, f.status, mapper.createObjectNode().put("message", f.getMessage()).put("code", f.code));
        } catch (RuntimeException e) {
            LOGGER.error("Failed on {} {}", method, path, e);
            send(ex, 500, mapper.createObjectNode().put("message", String.valueOf(e.getMessage())).put("code", "INTERNAL_ERROR"));
        }
    }

    private synchronized ArrayNode find(String microservice, List<String> locales) {
        Set<String> wanted = locales == null ? Set.of()
                : locales.stream().filter(l -> !l.isEmpty()).collect(Collectors.toSet());
        ArrayNode out = mapper.createArrayNode();
        new TreeMap<>(messages.getOrDefault(microservice, Map.of())).values().stream()
                .filter(m -> wanted.isEmpty() || wanted.contains(m.get("locale").asText()))
                .forEach(out::add);
        return out;
    }

    private synchronized ObjectNode syncStatus(String deploymentId) {
        boolean synced = deployments.computeIfAbsent(deploymentId, id -> Boolean.FALSE);
        return mapper.createObjectNode().put("status", synced ? "SYNCED" : "SYNC_REQUIRED");
    }

    private synchronized ArrayNode sync(String microservice, String version, JsonNode body, String ifMatch) {
        checkIfMatch(ifMatch);
        ArrayNode out = mapper.createArrayNode();
        for (JsonNode entry : array(body)) {
            String locale = text(entry, "locale");
            String key = text(entry, "msgkey");
            ObjectNode stored = messages.computeIfAbsent(microservice, m -> new HashMap<>()).get(locale + " " + key);
            if (stored != null && stored.path("override").asBoolean(false)) {
                out.add(stored);
            } else {
                out.add(store(microservice, locale, key, entry.path("msgvalue").asText(null), version, false));
            }
        }
        deployments.replaceAll((id, synced) -> Boolean.TRUE);
        return out;
    }

    private synchronized ArrayNode put(String cloneLocales, JsonNode body, String ifMatch) {
        checkIfMatch(ifMatch);
        ArrayNode out = mapper.createArrayNode();
        for (JsonNode entry : array(body)) {
            String microservice = text(entry, "microservice");
            Set<String> locales = new LinkedHashSet<>();
            locales.add(text(entry, "locale"));
            if (cloneLocales != null) {
                Arrays.stream(cloneLocales.split(",")).map(String::trim).filter(l -> !l.isEmpty()).forEach(locales::add);
            }
            for (String locale : locales) {
                out.add(store(microservice, locale, text(entry, "msgkey"), entry.path("msgvalue").asText(null),
                        entry.path("version").asText(null), entry.path("override").asBoolean(false)));
            }
        }
        return out;
    }

    private ObjectNode store(String microservice, String locale, String key, String value, String version, boolean override) {
        Map<String, ObjectNode> own = messages.computeIfAbsent(microservice, m -> new HashMap<>());
        String now = OffsetDateTime.now(ZoneOffset.UTC).toString();
        ObjectNode message = own.get(locale + " " + key);
        if (message == null) {
            message = mapper.createObjectNode().put("id", String.valueOf(++lastId)).put("locale", locale)
                    .put("microservice", microservice).put("msgkey", key).put("created", now);
            own.put(locale + " " + key, message);
        }
        message.put("msgvalue", value).put("override", override).put("version", version).put("updated", now);
        revision++;
        return message;
    }

    private synchronized long currentRevision() {
        return revision;
    }

    /** An If-Match naming a revision other than the current one fails the write. */
    private void checkIfMatch(String ifMatch) {
        if (ifMatch == null) {
            return;
        }
        for (String pair : ifMatch.replace("\"", "").split(",")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && REVISION.equals(kv[0]) && !kv[1].equals(String.valueOf(revision))) {
                throw new Failure(412, "PRECONDITION_FAILED",
                        "If-Match " + REVISION + "=" + kv[1] + " but the current one is " + revision);
            }
        }
    }

    private JsonNode onlyFor(String expected, String method, java.util.function.Supplier<JsonNode> call) {
        if (!expected.equals(method)) {
            throw new Failure(405, "METHOD_NOT_ALLOWED", method + " is not supported here");
        }
        return call.get();
    }

    private JsonNode body(HttpExchange ex) {
        try {
            return mapper.readTree(ex.getRequestBody());
        } catch (IOException e) {
            throw new Failure(400, "INVALID_BODY", "The body is not JSON: " + e.getMessage());
        }
    }

    private static List<JsonNode> array(JsonNode body) {
        if (body == null || !body.isArray()) {
            throw new Failure(400, "INVALID_BODY", "The body must be a JSON array");
        }
        List<JsonNode> entries = new ArrayList<>();
        body.forEach(entries::add);
        return entries;
    }

    private static String text(JsonNode entry, String field) {
        String value = entry.path(field).asText("");
        if (value.isEmpty()) {
            throw new Failure(400, "MISSING_FIELD", "Each entry needs a " + field);
        }
        return value;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }

    private static String required(Map<String, List<String>> query, String name) {
        String value = first(query, name);
        if (value == null || value.isEmpty()) {
            throw new Failure(400, "MISSING_PARAMETER", "The query parameter " + name + " is required");
        }
        return value;
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return query;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void send(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** An error answered as {"message","code"} with its status. */
    private static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int status;
        private final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
