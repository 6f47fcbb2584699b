/*
 * Describes a Couchbase cluster setup: the cluster URL, transaction and durability settings, I/O
 * pool size, SSL truststore, and the built ClusterEnvironment. init receives a
 * CouchbaseProviderConfiguration, so values an implementation takes from it are only in place once
 * init has run.
 */
package com.mellano.msbase.persistence.couchbase.config;

import com.couchbase.client.java.env.ClusterEnvironment;

public interface ICouchbaseEnvironment
{
    String getClusterUrl();

    ClusterEnvironment getClusterEnvironment();

    void setClusterUrl(String clusterUrl);

    boolean getTransactionEnabled();

    void setTransactionEnabled(boolean transactionEnabled);

    String getDurabilityLevel();

    void setDurabilityLevel(String durabilityLevel);

    int getIoPoolSize();

    void setIoPoolSize(int ioPoolSize);

    boolean isSslEnabled();

    void setSslEnabled(boolean sslEnabled);

    String getTruststoreLocation();

    void setTruststoreLocation(String truststoreLocation);

    String getTruststorePassword();

    void setTruststorePassword(String truststorePassword);

    void init(CouchbaseProviderConfiguration configuration);

    /**
     * The defaults return "_default" and their setters ignore the argument, so an implementation
     * that overrides neither pair always reports the _default scope and collection.
     */
    default String getMetadataScope() {
        return "_default";
    }
    default void setMetadataScope(String metadataScope) {
    }

    default String getMetadataCollection() {
        return "_default";
    }
    default void setMetadataCollection(String metadataCollection) {
    }

}
