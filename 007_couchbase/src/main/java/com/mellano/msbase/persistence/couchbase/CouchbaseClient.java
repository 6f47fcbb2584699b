/*
 * Opens and holds a couchbase cluster connection and one bucket, built from an
 * ICouchbaseEnvironment and a CouchbaseProviderConfiguration. The constructor reads settings,
 * initialises the environment, connects with username and password, opens the bucket and may wait
 * until it is ready. It logs every failure instead of throwing, so the getters can return null.
 * Transactions come from a shared TransactionsSingleton on demand, and close releases the
 * connections. The version methods make a blocking HTTP call and use the major version to decide
 * whether collections are supported.
 */
package com.mellano.msbase.persistence.couchbase;

import com.mellano.msbase.persistence.couchbase.config.CouchbaseProviderConfiguration;
import com.mellano.msbase.persistence.couchbase.config.ICouchbaseEnvironment;
import com.couchbase.client.core.Core;
import com.couchbase.client.core.deps.com.fasterxml.jackson.databind.JsonNode;
import com.couchbase.client.core.endpoint.http.CoreCommonOptions;
import com.couchbase.client.core.endpoint.http.CoreHttpPath;
import com.couchbase.client.core.endpoint.http.CoreHttpRequest;
import com.couchbase.client.core.endpoint.http.CoreHttpResponse;
import com.couchbase.client.core.env.PasswordAuthenticator;
import com.couchbase.client.core.env.SeedNode;
import com.couchbase.client.core.error.UnambiguousTimeoutException;
import com.couchbase.client.core.json.Mapper;
import com.couchbase.client.core.msg.RequestTarget;
import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.ClusterOptions;
import com.couchbase.client.java.env.ClusterEnvironment;
import com.couchbase.transactions.Transactions;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Wraps the couchbase Bucket, Cluster, settings etc.
 */
public class CouchbaseClient implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CouchbaseClient.class);

    private static final int COLLECTIONS_MINIMAL_SERVER_VERSION = 7;

    private Bucket bucket;
    private Transactions transactions;
    private Cluster cluster;
    private ClusterEnvironment clusterEnvironment;
    private String metadataScope;
    private String metadataCollection;
    private boolean transactionsEnabled;
    private String durabilityLevel;

    /**
     * Every exception inside is caught and logged, so construction alone does not show whether
     * cluster and bucket exist; check getCluster and getBucket for null.
     */
    public CouchbaseClient(ICouchbaseEnvironment clusterConfiguration
            , CouchbaseProviderConfiguration providerConfiguration) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("CouchbaseClient constructor");
        }

        try {
            durabilityLevel = clusterConfiguration.getDurabilityLevel();
            metadataScope = clusterConfiguration.getMetadataScope();
            metadataCollection = clusterConfiguration.getMetadataCollection();
            transactionsEnabled = clusterConfiguration.getTransactionEnabled();

            // Runs before the environment is fetched; if it throws, the catch leaves every
            // connection field null.
            clusterConfiguration.init(providerConfiguration);
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("CouchbaseClient after init");
            }
            
            clusterEnvironment = clusterConfiguration.getClusterEnvironment();

            // Connecting needs a non-empty username and password; otherwise cluster stays null,
            // which also skips opening the bucket below.
            if (providerConfiguration != null && !StringUtils.isEmpty(providerConfiguration.getUsername()) && !StringUtils.isEmpty(providerConfiguration.getPassword())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("CouchbaseClient cluster init");
                }

                cluster = Cluster.connect(getSeedNodes(clusterConfiguration),
                                ClusterOptions.clusterOptions(PasswordAuthenticator.create(providerConfiguration.getUsername(),
                                                providerConfiguration.getPassword())).environment(clusterEnvironment));
                
            } else {
                LOGGER.error("providerConfiguration authentication properties are not defined!!!");
            }
            
            if (cluster != null && providerConfiguration != null && !StringUtils.isEmpty(providerConfiguration.getBucketName())) {
                
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(new StringBuilder("before opening the bucket").append(providerConfiguration.getBucketName()).toString());
                }

                bucket = cluster.bucket(providerConfiguration.getBucketName());

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(new StringBuilder("after opening the bucket ").append(providerConfiguration.getBucketName()).toString());
                }

                // The bucket wait comes first, and the cluster wait runs only when the bucket wait
                // is zero or negative; if both are zero there is no wait. A timeout is only
                // logged, and construction goes on with a bucket that may not be ready.
                if (providerConfiguration.getBucketWaitUntilReadySec() > 0) {
                    try {
                        bucket.waitUntilReady( Duration.ofSeconds(providerConfiguration.getBucketWaitUntilReadySec()));
                        
                    } catch (UnambiguousTimeoutException ex) {
                        LOGGER.error(new StringBuilder("bucket.waitUntilReady timeout:").append(providerConfiguration.getBucketWaitUntilReadySec()).toString(), ex);
                    }
                    
                } else if (providerConfiguration.getClusterWaitUntilReadySec() > 0) {
                    try {
                        cluster.waitUntilReady(Duration.ofSeconds(providerConfiguration.getClusterWaitUntilReadySec()));
                        
                    } catch (UnambiguousTimeoutException ex) {
                        LOGGER.error(new StringBuilder("cluster.waitUntilReady timeout:").append(providerConfiguration.getClusterWaitUntilReadySec()).toString(), ex);
                    }
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("providerConfiguration is not defined");
                }
                LOGGER.error("providerConfiguration is not defined!!!");
            }
        } catch (Exception e) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("CouchbaseClient exception");
            }

            LOGGER.error("CouchbaseClient exception", e);
        }
    }
    
    /**
     * Example: "h1,h2" gives two seed nodes, because each comma-separated piece is passed
     * unchanged to SeedNode.create; repeated hosts collapse in the HashSet.
     */
    public Set<SeedNode> getSeedNodes(ICouchbaseEnvironment clusterConfiguration) {
        Set<SeedNode> seedNodes = new HashSet<>();
        Arrays.stream(clusterConfiguration.getClusterUrl().split(",")).forEach(seedUrl -> {
            seedNodes.add(SeedNode.create(seedUrl));
        });

        return seedNodes;
    }

    /**
     * The cluster is disconnected before the environment it was built with is shut down; the
     * bucket is only dereferenced.
     */
    @Override
    public void close() {
        if (bucket != null) {
            bucket = null;
        }
        if (cluster != null) {
            cluster.disconnect();
            cluster = null;
        }
        if (clusterEnvironment != null) {
            clusterEnvironment.shutdown();
            clusterEnvironment = null;
        }
        if (transactions != null) {
            transactions.close();
            transactions = null;
        }
    }

    public Bucket getBucket() {
        return bucket;
    }

    public Cluster getCluster() {
        return cluster;
    }

    /**
     * Each call reads the shared instance from TransactionsSingleton again and overwrites the
     * field, or stores null when transactions are disabled; close closes whatever the last call
     * stored.
     */
    public Transactions getTransactions() {
        transactions = transactionsEnabled ?
                TransactionsSingleton.getInstance(cluster, durabilityLevel, bucket, metadataScope, metadataCollection).getTransactions()
                : null;
        return transactions;
    }
    
    /**
     * @return WARNING!! This method is NOT reactive, might block threads!!!!!!!!!!!!!!
     */
    public String getServerVersion() {
        // Needs a connected cluster; if the constructor did not connect, cluster is null and this
        // throws NullPointerException.
        final Core core = cluster.core();
        final CoreHttpPath coreHttpPath = CoreHttpPath.path("/pools/default");
        final CoreCommonOptions options = CoreCommonOptions.DEFAULT;
        final CoreHttpRequest request = core.httpClient(RequestTarget.manager()).get(coreHttpPath, options).build();
        CompletableFuture<String> future = request
                .exec(core)
                .thenApply(this::mapToVersion);
        try {
            // join blocks the calling thread. Any failure, including one thrown by mapToVersion,
            // arrives wrapped in CompletionException and is rethrown as an aggregate that holds
            // the unwrapped cause.
            final String serverVersion = future.join();
            LOGGER.info("The couchbase server version is {}", serverVersion);
            return serverVersion;
        } catch (CompletionException e) {
            throw new CouchbaseAggregateException(e.getCause());
        }
    }

    /**
     * @return WARNING!! This method is NOT reactive, might block threads!!!!!!!!!!!!!!
     */
    public int getServerMajorVersion() {
        final String serverVersion = getServerVersion();
        // Example: "7.1.4-3601-enterprise" splits into "7", "1" and "4-3601-enterprise", giving 7;
        // a non-integer first part throws NumberFormatException.
        final String[] parts = serverVersion.split("\\.");
        final int majorVersion = Integer.parseInt(parts[0]);

        LOGGER.info("The couchbase server major version is {}", majorVersion);
        return majorVersion;
    }

    /**
     * @return WARNING!! This method is NOT reactive, might block threads!!!!!!!!!!!!!!
     */
    public boolean supportsCollections() {
        try {
            return getServerMajorVersion() >= COLLECTIONS_MINIMAL_SERVER_VERSION;
        } catch (Exception e) {
            LOGGER.warn("Unable to determine the couchbase major version. Assuming that the current version supports collections.", e);
            return true;
        }
    }

    /**
     * Reads only the first entry of the nodes array and returns its version as text, or as a
     * string when the field is an int or long.
     */
    private String mapToVersion(CoreHttpResponse response) {
        JsonNode tree = Mapper.decodeIntoTree(response.content());
        JsonNode nodes = tree.get("nodes");
        if (nodes != null && nodes.isArray() && nodes.size() > 0) {
            JsonNode node = nodes.get(0);
            JsonNode version = node.get("version");
            if (version != null) {
                if (version.isTextual()) {
                    return version.asText();
                } else if (version.isInt()) {
                    return String.valueOf(version.asInt());
                } else if (version.isLong()) {
                    return String.valueOf(version.asLong());
                }
            }
        }
        // Inside thenApply this ends up rewrapped by getServerVersion in a new aggregate whose
        // causes list is empty, because flattening replaces this message-only aggregate with its
        // zero causes; the "version not found" text then survives only through getCause.
        throw new CouchbaseAggregateException(new StringBuilder("version not found in couchbase response:\n")
                .append(tree.toPrettyString()).toString());
    }
}
