// Stand-in: an in-memory Elasticsearch 7 server for the calls 008 makes.
package com.mellano.stubs.servers.elasticsearch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for an Elasticsearch 7 node (no real Elasticsearch runs here). Serves the REST calls
 * the elastic part makes: {@code GET /}, {@code GET /{index}/_search} (query, from, size,
 * max aggregations), {@code GET /{index}/_doc/{id}}, {@code GET /{index}/_source/{id}},
 * {@code POST /{index}/_doc[/{id}]}, {@code POST /{index}/_update/{id}} with a Painless script
 * and {@code DELETE /{index}/_doc/{id}}. Documents are kept in memory, per index in insertion
 * order; an index exists once a document was written to it. Errors use the Elasticsearch error
 * body and status codes (404 for a missing index or document, 400 for a bad query or script).
 */
public class ElasticsearchStandIn {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchStandIn.class);

    public static final int DEFAULT_PORT = 9200;

    private final ObjectMapper mapper = new ObjectMapper();

    private final Map<String, Map<String, StoredDocument>> indices = new LinkedHashMap<>();

    /**
     * One sequence counter serves all indices, whereas Elasticsearch numbers operations per shard.
     */
    private long seqNo;

    private HttpServer server;

    /**
     * Starts listening on localhost at the given port (0 picks a free one).
     *
     * @return the port listened on
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        LOGGER.info("Elasticsearch stand-in listening on localhost:{}", server.getAddress().getPort());
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Answer answer;
            try {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
            } catch (JsonProcessingException | IllegalArgumentException e) {
                answer = error(400, "parsing_exception", e.getMessage());
            }
            byte[] bytes = mapper.writeValueAsBytes(answer.body);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(answer.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException e) {
            LOGGER.error("Elasticsearch stand-in failed", e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private synchronized Answer route(String method, String path, String body) throws IOException {
        List<String> parts = Arrays.stream(path.split("/")).filter(p -> !p.isEmpty()).collect(Collectors.toList());
        if (parts.isEmpty() && "GET".equals(method)) {
            return info();
        }
        if (parts.size() == 2 && "_search".equals(parts.get(1)) && "GET".equals(method)) {
            return search(parts.get(0), body);
        }
        // Only POST writes a document here, while Elasticsearch also takes PUT /{index}/_doc/{id},
        // which falls through to the 405 error.
        if (parts.size() == 2 && "_doc".equals(parts.get(1)) && "POST".equals(method)) {
            return index(parts.get(0), UUID.randomUUID().toString().replace("-", "").substring(0, 20), body);
        }
        if (parts.size() == 3) {
            String index = parts.get(0);
            String op = parts.get(1);
            String id = parts.get(2);
            if ("_doc".equals(op) && "POST".equals(method)) {
                return index(index, id, body);
            }
            if ("_doc".equals(op) && "GET".equals(method)) {
                return getDoc(index, id);
            }
            if ("_source".equals(op) && "GET".equals(method)) {
                return getSource(index, id);
            }
            if ("_update".equals(op) && "POST".equals(method)) {
                return update(index, id, body);
            }
            if ("_doc".equals(op) && "DELETE".equals(method)) {
                return delete(index, id);
            }
        }
        return error(405, "illegal_argument_exception", "No handler for " + method + " " + path);
    }

    private Answer info() {
        ObjectNode node = mapper.createObjectNode();
        node.put("name", "stand-in");
        node.put("cluster_name", "elasticsearch-stand-in");
        // The name, cluster name and version number are fixed values, unlike a real node, which
        // reports its own.
        node.putObject("version").put("number", "7.17.15");
        node.put("tagline", "You Know, for Search");
        return new Answer(200, node);
    }

    private Answer search(String index, String body) throws IOException {
        Map<String, StoredDocument> docs = indices.get(index);
        if (docs == null) {
            return indexNotFound(index);
        }
        JsonNode request = mapper.readTree(body);
        JsonNode query = request.get("query");
        List<Map.Entry<String, StoredDocument>> hits = new ArrayList<>();
        for (Map.Entry<String, StoredDocument> doc : docs.entrySet()) {
            if (query == null || ElasticsearchQueries.matches(query, doc.getValue().source)) {
                hits.add(doc);
            }
        }
        // No limit is checked on from and size here, whereas Elasticsearch rejects a request where
        // from + size exceeds index.max_result_window, 10000 by default.
        int from = request.path("from").asInt(0);
        int size = request.path("size").asInt(10);

        ObjectNode response = mapper.createObjectNode();
        response.put("took", 1);
        response.put("timed_out", false);
        ObjectNode hitsNode = response.putObject("hits");
        ObjectNode total = hitsNode.putObject("total");
        total.put("value", hits.size());
        // The total is always exact here, whereas Elasticsearch by default counts exactly only up
        // to 10000 hits and then reports relation gte.
        total.put("relation", "eq");
        ArrayNode hitList = hitsNode.putArray("hits");
        for (Map.Entry<String, StoredDocument> hit : hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()))) {
            ObjectNode h = hitList.addObject();
            h.put("_index", index);
            h.put("_type", "_doc");
            h.put("_id", hit.getKey());
            // Every hit gets a score of 1.0 and hits keep insertion order, whereas Elasticsearch
            // scores each hit against the query and sorts by score by default.
            h.put("_score", 1.0);
            h.set("_source", hit.getValue().source);
        }
        // Only the key aggs is read, not the long form aggregations, which Elasticsearch also
        // accepts.
        JsonNode aggs = request.get("aggs");
        if (aggs.size() > 0) {
            ObjectNode aggResults = response.putObject("aggregations");
            aggs.fields().forEachRemaining(agg -> aggResults.set(agg.getKey(), aggregate(agg.getValue(), hits)));
        }
        return new Answer(200, response);
    }

    private ObjectNode aggregate(JsonNode agg, List<Map.Entry<String, StoredDocument>> hits) {
        // Each aggregation is read as a max over its max.field, so other aggregation types are not
        // computed as Elasticsearch would compute them.
        String field = agg.path("max").path("field").asText();
        Double result = null;
        for (Map.Entry<String, StoredDocument> hit : hits) {
            for (JsonNode value : ElasticsearchQueries.values(hit.getValue().source, field)) {
                if (value.isNumber() && (result == null || value.asDouble() > result)) {
                    result = value.asDouble();
                }
            }
        }
        ObjectNode node = mapper.createObjectNode();
        if (result == null) {
            node.putNull("value");
        } else {
            node.put("value", result);
        }
        return node;
    }

    private Answer getDoc(String index, String id) {
        Map<String, StoredDocument> docs = indices.get(index);
        if (docs == null) {
            return indexNotFound(index);
        }
        StoredDocument doc = docs.get(id);
        ObjectNode node = meta(index, id);
        if (doc == null) {
            node.put("found", false);
            return new Answer(404, node);
        }
        node.put("_version", doc.version);
        node.put("_seq_no", doc.seqNo);
        node.put("_primary_term", 1);
        node.put("found", true);
        node.set("_source", doc.source);
        return new Answer(200, node);
    }

    private Answer getSource(String index, String id) {
        Map<String, StoredDocument> docs = indices.get(index);
        if (docs == null) {
            return indexNotFound(index);
        }
        StoredDocument doc = docs.get(id);
        if (doc == null) {
            return error(404, "resource_not_found_exception", "Document not found [" + index + "]/[_doc]/[" + id + "]");
        }
        return new Answer(200, doc.source);
    }

    private Answer index(String index, String id, String body) throws IOException {
        Map<String, StoredDocument> docs = indices.computeIfAbsent(index, i -> new LinkedHashMap<>());
        StoredDocument old = docs.get(id);
        StoredDocument doc = new StoredDocument((ObjectNode) mapper.readTree(body), old == null ? 1 : old.version + 1, ++seqNo);
        docs.put(id, doc);
        return written(index, id, doc, old == null ? "created" : "updated", old == null ? 201 : 200);
    }

    private Answer update(String index, String id, String body) throws IOException {
        Map<String, StoredDocument> docs = indices.get(index);
        StoredDocument doc = docs == null ? null : docs.get(id);
        if (doc == null) {
            return error(404, "document_missing_exception", "[_doc][" + id + "]: document missing");
        }
        String source = mapper.readTree(body).path("script").path("source").asText();
        ObjectNode updated = doc.source.deepCopy();
        try {
            new PainlessUpdateScript(source).apply(updated);
        } catch (IllegalArgumentException e) {
            return error(400, "script_exception", e.getMessage());
        }
        StoredDocument next = new StoredDocument(updated, doc.version + 1, ++seqNo);
        docs.put(id, next);
        return written(index, id, next, "updated", 200);
    }

    private Answer delete(String index, String id) {
        Map<String, StoredDocument> docs = indices.get(index);
        if (docs == null) {
            return indexNotFound(index);
        }
        StoredDocument doc = docs.remove(id);
        if (doc == null) {
            ObjectNode node = meta(index, id);
            node.put("result", "not_found");
            return new Answer(404, node);
        }
        return written(index, id, new StoredDocument(doc.source, doc.version + 1, ++seqNo), "deleted", 200);
    }

    private Answer written(String index, String id, StoredDocument doc, String result, int status) {
        ObjectNode node = meta(index, id);
        node.put("_version", doc.version);
        node.put("result", result);
        ObjectNode shards = node.putObject("_shards");
        shards.put("total", 1);
        shards.put("successful", 1);
        shards.put("failed", 0);
        node.put("_seq_no", doc.seqNo);
        node.put("_primary_term", 1);
        return new Answer(status, node);
    }

    private ObjectNode meta(String index, String id) {
        ObjectNode node = mapper.createObjectNode();
        node.put("_index", index);
        node.put("_type", "_doc");
        node.put("_id", id);
        return node;
    }

    private Answer indexNotFound(String index) {
        return error(404, "index_not_found_exception", "no such index [" + index + "]");
    }

    private Answer error(int status, String type, String reason) {
        ObjectNode node = mapper.createObjectNode();
        ObjectNode error = node.putObject("error");
        ObjectNode cause = error.putArray("root_cause").addObject();
        cause.put("type", type);
        cause.put("reason", reason);
        error.put("type", type);
        error.put("reason", reason);
        node.put("status", status);
        return new Answer(status, node);
    }

    private static final class StoredDocument {
        private final ObjectNode source;
        private final long version;
        private final long seqNo;

        private StoredDocument(ObjectNode source, long version, long seqNo) {
            this.source = source;
            this.version = version;
            this.seqNo = seqNo;
        }
    }

    private static final class Answer {
        private final int status;
        private final JsonNode body;

        private Answer(int status, JsonNode body) {
            this.status = status;
            this.body = body;
        }
    }
}
