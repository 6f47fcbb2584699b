// Stand-in for Couchbase Server: CouchbaseMock with the example's bucket, plus the server version
// in /pools/default, GetMeta (exists), the "$document" virtual attribute and a query service
// that answers the N1QL statements the parts send.
package com.mellano.stubs.servers.couchbase;

import com.couchbase.mock.Bucket;
import com.couchbase.mock.BucketConfiguration;
import com.couchbase.mock.CouchbaseMock;
import com.couchbase.mock.deps.org.apache.http.HttpEntityEnclosingRequest;
import com.couchbase.mock.deps.org.apache.http.entity.ContentType;
import com.couchbase.mock.deps.org.apache.http.entity.StringEntity;
import com.couchbase.mock.deps.org.apache.http.protocol.HttpRequestHandler;
import com.couchbase.mock.deps.org.apache.http.util.EntityUtils;
import com.couchbase.mock.httpio.HttpServer;
import com.couchbase.mock.memcached.DocumentXattrLookupExecutor;
import com.couchbase.mock.memcached.GetMetaExecutor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Starts CouchbaseMock on localhost with one bucket (user = bucket name, password = bucket
 * password; key-value on 11210, management and query on the HTTP port, 8091 by default).
 */
public class CouchbaseMockServer {

    public static final String DEFAULT_BUCKET = "example";
    public static final String DEFAULT_PASSWORD = "password";
    public static final int DEFAULT_PORT = 8091;
    /** Version given in /pools/default: the mock serves no collections, as a 6.x server. */
    static final String SERVER_VERSION = "6.6.0-mock";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String bucketName;
    private final String password;
    private final int port;
    private CouchbaseMock mock;

    public CouchbaseMockServer(String bucketName, String password, int port) {
        this.bucketName = bucketName;
        this.password = password;
        this.port = port;
    }

    public void start() throws Exception {
        // The mock only logs a port already taken and then never reports its start
        for (int taken : new int[] { port, 11210 }) {
            try (java.net.ServerSocket probe = new java.net.ServerSocket(taken)) {
                probe.setReuseAddress(true);
            }
        }
        BucketConfiguration bucket = new BucketConfiguration();
        bucket.name = bucketName;
        bucket.password = password;
        // One node with no replicas, so nothing is ever replicated or failed over as on a real
        // cluster.
        bucket.numNodes = 1;
        bucket.numReplicas = 0;
        bucket.bucketStartPort = 11210;
        bucket.hostname = "127.0.0.1";
        bucket.type = Bucket.BucketType.COUCHBASE;
        mock = new CouchbaseMock(port, List.of(bucket));
        mock.start();
        mock.waitForStartup();
        GetMetaExecutor.install();
        for (com.couchbase.mock.memcached.MemcachedServer server : getBucket().getServers()) {
            DocumentXattrLookupExecutor.install(server);
        }
        HttpServer http = (HttpServer) field(mock, "httpServer");
        http.register("/query*", queryHandler());
        http.register("/pools/default", poolsDefaultHandler((HttpRequestHandler) field(mock.getPoolsHandler(), "poolsDefaultHandler")));
        System.out.println("Couchbase stand-in: bucket " + bucketName + " on ports " + port + "/11210");
    }

    /** Empties the bucket. */
    public void flush() {
        for (com.couchbase.mock.memcached.MemcachedServer server : getBucket().getServers()) {
            server.flushAll();
        }
    }

    public Bucket getBucket() {
        return mock.getBuckets().get(bucketName);
    }

    /** Adds the "nodes" array with the server version to the mock's pool answer. */
    private HttpRequestHandler poolsDefaultHandler(HttpRequestHandler original) {
        return (request, response, context) -> {
            original.handle(request, response, context);
            if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null) {
                return;
            }
            JsonNode pool = MAPPER.readTree(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            if (pool.isObject() && !pool.has("nodes")) {
                ObjectNode node = ((ObjectNode) pool).putArray("nodes").addObject();
                node.put("hostname", "127.0.0.1:" + port);
                // The version is fixed here, where a real server reports the build it actually
                // runs.
                node.put("version", SERVER_VERSION);
            }
            response.setEntity(new StringEntity(MAPPER.writeValueAsString(pool), ContentType.APPLICATION_JSON));
        };
    }

    /** Answers N1QL requests (JSON) by scanning the bucket. */
    private HttpRequestHandler queryHandler() {
        return (request, response, context) -> {
            ObjectNode body = MAPPER.createObjectNode();
            body.put("requestID", UUID.randomUUID().toString());
            try {
                JsonNode query = MAPPER.readTree(request instanceof HttpEntityEnclosingRequest
                        ? EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), StandardCharsets.UTF_8) : "{}");
                if (query.has("client_context_id")) {
                    body.set("clientContextID", query.get("client_context_id"));
                }
                ArrayNode rows = new N1qlScan(getBucket(), query).run();
                body.set("results", rows);
                body.put("status", "success");
                ObjectNode metrics = body.putObject("metrics");
                // The timing metrics are fixed strings rather than times measured as Couchbase
                // Server reports them.
                metrics.put("elapsedTime", "1ms");
                metrics.put("executionTime", "1ms");
                metrics.put("resultCount", rows.size());
                metrics.put("resultSize", rows.toString().length());
                response.setStatusCode(200);
            } catch (IllegalArgumentException e) {
                ObjectNode error = body.putArray("errors").addObject();
                // Every failed statement gets code 3000 and status 400 here, while the real query
                // service uses distinct codes for cases such as a keyspace it cannot find.
                error.put("code", 3000);
                error.put("msg", e.getMessage());
                body.put("status", "fatal");
                response.setStatusCode(400);
            }
            response.setEntity(new StringEntity(MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON));
        };
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
