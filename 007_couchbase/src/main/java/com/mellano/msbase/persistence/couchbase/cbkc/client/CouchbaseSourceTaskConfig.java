/*
 * Holds the connection and deletion settings that Jackson binds from a flat connector property map
 * whose keys are the dotted names in the annotations. Unknown keys are ignored, so the whole task
 * property map can be converted at once. Fields with no key keep their Java defaults: false for
 * the flags, null for text and passwords, and the declared defaults for the two deletion settings.
 * The username and bucket together decide which shared cluster a client gets. When serialized,
 * null fields are left out.
 */
package com.mellano.msbase.persistence.couchbase.cbkc.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CouchbaseSourceTaskConfig {

    /**
     * Used when "mellano.delete.delay" is absent, because Jackson leaves field initialisers
     * untouched for missing keys.
     */
    private static final long DEFAULT_DELETE_DELAY = 3;
    /**
     * Used when "mellano.delete.threadPoolSize" is absent.
     */
    private static final int DEFAULT_DELETE_THREAD_POOL_SIZE = 3;

    // Network encryption properties
    @JsonProperty("couchbase.enable.tls")
    boolean enableTls;
    @JsonProperty("couchbase.enable.hostname.verification")
    boolean enableHostnameVerification;
    /**
     * When blank, no trust store is loaded; when set, trustStorePassword must also be present.
     */
    @JsonProperty("couchbase.trust.store.path")
    String trustStorePath;
    /**
     * Kept as a char array and turned into a String only when the cluster is built.
     */
    @JsonProperty("couchbase.trust.store.password")
    char[] trustStorePassword;

    // Cluster properties
    @JsonProperty("couchbase.bootstrap.timeout")
    String bootstrapTimeout;
    /**
     * When blank, the cluster keeps its default network resolution; otherwise the text is passed
     * to NetworkResolution.valueOf.
     */
    @JsonProperty("couchbase.network")
    String network;

    // Authentication properties
    @JsonProperty("couchbase.client.certificate.path")
    String clientCertificatePath;
    /**
     * Read only when clientCertificatePath is set, in which case certificate authentication
     * replaces the password.
     */
    @JsonProperty("couchbase.client.certificate.password")
    char[] clientCertificatePassword;
    /**
     * Part of the cluster sharing key together with bucket, even when a certificate is used for
     * authentication.
     */
    @JsonProperty("couchbase.username")
    String username;
    @JsonProperty("couchbase.password")
    char[] password;

    /**
     * Comma-separated host list, split into seed nodes when the cluster is created.
     */
    @JsonProperty("couchbase.seed.nodes")
    String seedNodes;
    @JsonProperty("couchbase.bucket")
    String bucket;

    /**
     * Expected as "scope.collection"; blank means the bucket's default collection.
     */
    @JsonProperty("couchbase.collections")
    String collections;

    /**
     * When true, document lifecycle messages are logged at info instead of debug.
     */
    @JsonProperty("couchbase.log.document.lifecycle")
    boolean lifeCycleEvents;

    @JsonProperty("mellano.delete.delay")
    long deleteDelay = DEFAULT_DELETE_DELAY;

    @JsonProperty("mellano.delete.threadPoolSize")
    int deleteThreadPoolSize = DEFAULT_DELETE_THREAD_POOL_SIZE;

    public boolean isEnableTls() {
        return enableTls;
    }

    public void setEnableTls(boolean enableTls) {
        this.enableTls = enableTls;
    }

    public boolean isEnableHostnameVerification() {
        return enableHostnameVerification;
    }

    public void setEnableHostnameVerification(boolean enableHostnameVerification) {
        this.enableHostnameVerification = enableHostnameVerification;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public char[] getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(char[] trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public String getBootstrapTimeout() {
        return bootstrapTimeout;
    }

    public void setBootstrapTimeout(String bootstrapTimeout) {
        this.bootstrapTimeout = bootstrapTimeout;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getClientCertificatePath() {
        return clientCertificatePath;
    }

    public void setClientCertificatePath(String clientCertificatePath) {
        this.clientCertificatePath = clientCertificatePath;
    }

    public char[] getClientCertificatePassword() {
        return clientCertificatePassword;
    }

    public void setClientCertificatePassword(char[] clientCertificatePassword) {
        this.clientCertificatePassword = clientCertificatePassword;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public String getSeedNodes() {
        return seedNodes;
    }

    public void setSeedNodes(String seedNodes) {
        this.seedNodes = seedNodes;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getCollections() {
        return collections;
    }

    public void setCollections(String collections) {
        this.collections = collections;
    }

    public boolean isLifeCycleEvents() {
        return lifeCycleEvents;
    }

    public void setLifeCycleEvents(boolean lifeCycleEvents) {
        this.lifeCycleEvents = lifeCycleEvents;
    }

    public long getDeleteDelay() {
        return deleteDelay;
    }

    public void setDeleteDelay(long deleteDelay) {
        this.deleteDelay = deleteDelay;
    }

    public int getDeleteThreadPoolSize() {
        return deleteThreadPoolSize;
    }

    public void setDeleteThreadPoolSize(int deleteThreadPoolSize) {
        this.deleteThreadPoolSize = deleteThreadPoolSize;
    }
}
