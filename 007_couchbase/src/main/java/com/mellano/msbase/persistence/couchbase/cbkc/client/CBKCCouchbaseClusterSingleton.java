/*
 * Shares one Couchbase Cluster among all clients that use the same username and bucket, and tears
 * it down when the last of them closes. getInstance and close are synchronized, so a client's
 * registration, the creation of the cluster and its removal cannot interleave. The first config to
 * arrive for a key decides TLS, timeouts, network, authentication and seed nodes for every client
 * sharing that key. Later configs with the same key only join the user set.
 */
package com.mellano.msbase.persistence.couchbase.cbkc.client;

import com.couchbase.client.core.env.Authenticator;
import com.couchbase.client.core.env.CertificateAuthenticator;
import com.couchbase.client.core.env.IoConfig;
import com.couchbase.client.core.env.NetworkResolution;
import com.couchbase.client.core.env.PasswordAuthenticator;
import com.couchbase.client.core.env.SecurityConfig;
import com.couchbase.client.core.env.SeedNode;
import com.couchbase.client.core.env.TimeoutConfig;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.ClusterOptions;
import com.couchbase.client.java.env.ClusterEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class CBKCCouchbaseClusterSingleton {
    private static final Logger LOGGER = LoggerFactory.getLogger(CBKCCouchbaseClusterSingleton.class);

    /**
     * Keyed by "username_bucket"; for example, user svc and bucket events give "svc_events".
     */
    private static final Map<String, Cluster> clusterInstances = new ConcurrentHashMap<>();
    // The configs of the clients that got each Cluster; each client has its own config instance.
    private static final Map<String, Set<CouchbaseSourceTaskConfig>> clusterUsers = new HashMap<>();

    private CBKCCouchbaseClusterSingleton() {
    }

    public static synchronized Cluster getInstance(CouchbaseSourceTaskConfig config) {
        // Registration happens before the lookup on every call. The set ignores repeats of the
        // same config, and because the config class does not override equals, two clients with
        // identical settings still count separately.
        clusterUsers.computeIfAbsent(String.format("%s_%s", config.getUsername(), config.getBucket()), key -> new HashSet<>()).add(config);
        return clusterInstances.computeIfAbsent(String.format("%s_%s", config.getUsername(), config.getBucket()), fn -> {
            LOGGER.info("Creating Couchbase cluster for CBKC, user is '{}', bucket '{}' ", config.getUsername(), config.getBucket());
            return createCouchbaseCluster(config);
        });
    }

    /**
     * Disconnects the Cluster when no other client sharing this key still uses it.
     */
    public static synchronized void close(CouchbaseSourceTaskConfig config) {
        String key = String.format("%s_%s", config.getUsername(), config.getBucket());
        // With no recorded users for the key, the empty default lets the method go on and tear
        // down any cluster stored under that key.
        Set<CouchbaseSourceTaskConfig> users = clusterUsers.getOrDefault(key, new HashSet<>());
        users.remove(config);
        if (!users.isEmpty()) {
            return;
        }
        clusterUsers.remove(key);
        Cluster cluster = clusterInstances.remove(key);

        if (cluster != null) {
            cluster.disconnect();
            // The environment was built here rather than by the SDK, so it is shut down explicitly
            // after the disconnect.
            cluster.environment().shutdown();
        }
    }

    private static Cluster createCouchbaseCluster(CouchbaseSourceTaskConfig config) {

        SecurityConfig.Builder securityConfig = SecurityConfig.enableTls(config.isEnableTls()).enableHostnameVerification(config.isEnableHostnameVerification());
        // When a trust store path is set, its password must be set too, because the char array is
        // passed to new String.
        if (StringUtils.hasText(config.getTrustStorePath())) {
            securityConfig.trustStore(Paths.get(config.getTrustStorePath()), new String(config.getTrustStorePassword()), Optional.empty());
        }

        TimeoutConfig.Builder timeOutConfig = TimeoutConfig.builder();
        if (StringUtils.hasText(config.getBootstrapTimeout())) {
            timeOutConfig.connectTimeout(parseDuration(config.getBootstrapTimeout()));
        }

        IoConfig.Builder ioConfig = IoConfig.builder();
        if (StringUtils.hasText(config.getNetwork())) {
            ioConfig.networkResolution(NetworkResolution.valueOf(config.getNetwork()));
        }

        ClusterEnvironment clusterEnvironment = ClusterEnvironment.builder()
                .timeoutConfig(timeOutConfig)
                .ioConfig(ioConfig)
                .securityConfig(securityConfig)
                .build();

        Authenticator authenticator;

        // Certificate authentication is used whenever a client certificate path is set; the
        // username then still forms the sharing key but is not sent as a credential.
        if (!StringUtils.hasText(config.getClientCertificatePath())) {
            authenticator = PasswordAuthenticator.create(config.getUsername(), new String(config.getPassword()));
        } else {
            authenticator = CertificateAuthenticator
                    .fromKeyStore(Paths.get(config.getClientCertificatePath()), new String(config.getClientCertificatePassword()), Optional.empty());
        }

        return Cluster.connect(getSeedNodes(config.getSeedNodes()), ClusterOptions.clusterOptions(authenticator).environment(clusterEnvironment));
    }

    /**
     * For example, "PT10S" parses directly and "10s" parses through the fallback, both giving ten
     * seconds; "10m" throws RuntimeException, and "1.5s" fails in Long.parseLong with
     * NumberFormatException.
     */
    private static Duration parseDuration(String input) {
        try {
            // The Duration.parse method expects an ISO 8601 duration string
            return Duration.parse(input);
        } catch (DateTimeParseException e) {
            // Fall back to a plain seconds value such as "10s"
            if (input.endsWith("s")) {
                String secondsString = input.substring(0, input.length() - 1);
                long seconds = Long.parseLong(secondsString);
                return Duration.ofSeconds(seconds);
            } else {
                throw new RuntimeException("Can't parse duration: " + input);
            }
        }
    }

    private static Set<SeedNode> getSeedNodes(String seedNodes) {
        // Splits a comma-separated list, so "host1,host2" gives two seed nodes; the set drops a
        // seed node listed twice.
        return Arrays.stream(seedNodes.split(",")).map(SeedNode::create).collect(Collectors.toSet());
    }

}
